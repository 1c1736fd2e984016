/*
 * Small replacement of the sister module (kd.bd.mpdm), not its real code: component-list helpers.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;

public class MPDMMftGenStocksUtils {
    /** What a process plan is loaded with for updateMftStockEntry. */
    public static String manftechSelectProperties() {
        return "id,billstatus,mftentryseq,oprentryentity.id,oprentryentity.oprno,oprentryentity.oprparent";
    }

    /**
     * Copies the operation of the process plan onto a component-list row: the operation row whose
     * sequence (oprparent) and number (oprno) are the row's processseq and oprno becomes the row's
     * manftechentryid. A row without them, or with no such operation, is left as it is.
     */
    public static void updateMftStockEntry(DynamicObject stockEntry, DynamicObject manftech) {
        String processseq = stockEntry.getString("processseq");
        String oprno = stockEntry.getString("oprno");
        if (processseq == null || processseq.isEmpty() || oprno == null || oprno.isEmpty()) {
            return;
        }
        for (DynamicObject opr : manftech.getDynamicObjectCollection("oprentryentity")) {
            if (processseq.equals(opr.getString("oprparent")) && oprno.equals(opr.getString("oprno"))) {
                stockEntry.set("manftechentryid", opr.getPkValue());
                return;
            }
        }
    }

    /** The failure text of a push: its message, then the report of each source bill that failed. */
    public static String getErrByRes(ConvertOperationResult result) {
        StringBuilder text = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (SourceBillReport report : result.getBillReports()) {
            if (!report.getFailMessages().isEmpty()) {
                text.append(report.toString());
            }
        }
        return text.toString();
    }
}
