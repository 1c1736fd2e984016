/*
 * Small replacement of the sister module (kd.bd.mpdm), not its real code: component-list helpers.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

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

    /**
     * Regenerates the component lists of the order's rows, plainly: a row's list (the stockEntity
     * record whose orderentryid is the row) was built for the base quantity on its header (baseqty);
     * when the row's base quantity differs, the demand of each variable component row (qtytype
     * other than "B", which is fixed) is rescaled to the new quantity, the header takes the new
     * quantity, and the changed lists go through the opKey operation, whose failure is thrown.
     * A row with no list, or a list without a base quantity, is left as it is.
     */
    public static void genStocksNew(DynamicObject order, String opKey, String stockEntity) {
        Map<Long, BigDecimal> rowQty = new HashMap<>();
        for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
            rowQty.put(row.getLong("id"), row.getBigDecimal("baseqty"));
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject stock : BusinessDataServiceHelper.load(stockEntity, "id,orderentryid,baseqty,stockentry.qtytype,stockentry.demandqty",
                new QFilter[] {new QFilter("orderentryid", "in", rowQty.keySet())})) {
            BigDecimal oldQty = stock.getBigDecimal("baseqty");
            BigDecimal newQty = rowQty.get(stock.getLong("orderentryid"));
            if (oldQty.signum() == 0 || newQty.compareTo(oldQty) == 0) {
                continue;
            }
            for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
                if (!"B".equals(entry.getString("qtytype"))) {
                    entry.set("demandqty", entry.getBigDecimal("demandqty").multiply(newQty).divide(oldQty, MathContext.DECIMAL64));
                }
            }
            stock.set("baseqty", newQty);
            changed.add(stock);
        }
        if (!changed.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate(opKey, stockEntity, changed.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException(OrderOpUtils.getErrDetail(result));
            }
        }
    }
}
