/*
 * Small replacement of the sister module's bean (not its real code): one link from a target row
 * (bill tbillId, row tid) to a source row (bill sbillId, row sid).
 */
package kd.bd.mpdm.common.botp;

public class BotpLinkRow {
    private int seq;
    private Long tbillId;
    private Long tid;
    private Long sbillId;
    private Long sid;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setTbillId(Long tbillId) {
        this.tbillId = tbillId;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public void setSbillId(Long sbillId) {
        this.sbillId = sbillId;
    }

    public void setSid(Long sid) {
        this.sid = sid;
    }

    int getSeq() {
        return seq;
    }

    Long getTbillId() {
        return tbillId;
    }

    Long getTid() {
        return tid;
    }

    Long getSbillId() {
        return sbillId;
    }

    Long getSid() {
        return sid;
    }
}
