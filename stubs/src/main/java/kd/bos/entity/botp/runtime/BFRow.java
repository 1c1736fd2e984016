/*
 * Stand-in of the host platform (not its real code): a link from a target row to its source row.
 */
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId sId;

    public BFRow(BFRowId sId) {
        this.sId = sId;
    }

    public BFRowId getSId() {
        return sId;
    }
}
