/*
 * Small replacement of the sister module's helper (not its real code): the seq of an order row
 * about to be appended, and the change log of an audited change bill. The log is a record of the
 * log entity: the change bill (xbill, billno, reason, billdate, creator, createtime,
 * transactiontype) and one row per change row (changetype, srcbillid, srcbillno, srcbillentryid,
 * srcbillentryseq, and bookdate: the source row's book date before the change).
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MftorderChangeLogUtils {
    /** The next seq after the highest seq of the rows. */
    public static int getOrderSeq(DynamicObjectCollection orderEntries) {
        int max = 0;
        for (DynamicObject row : orderEntries) {
            max = Math.max(max, row.getInt("seq"));
        }
        return max + 1;
    }

    /**
     * Saves the log of the change bill. bookDates is keyed by change-row id; after a JSON round trip
     * its keys may be text or numbers and its dates numbers or text, so both are read loosely.
     */
    public static void updateChangeLog(DynamicObject xBill, Map<Long, Date> bookDates, String logEntity, String orderEntity) {
        Map<String, Date> datesByRow = new HashMap<>();
        ((Map<?, ?>) bookDates).forEach((key, value) -> datesByRow.put(String.valueOf(key), TypeUtils.castToDate(value)));
        DynamicObjectCollection rows = xBill.getDynamicObjectCollection("treeentryentity");
        Set<Long> orderIds = new HashSet<>();
        rows.forEach(row -> orderIds.add(row.getLong("srcbillid")));
        Map<Long, String> orderNos = new HashMap<>();
        for (DynamicObject order : QueryServiceHelper.query(orderEntity, "id,billno", new QFilter[] {new QFilter("id", "in", orderIds)})) {
            orderNos.put(order.getLong("id"), order.getString("billno"));
        }

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
        log.set("xbill", xBill.getPkValue());
        for (String key : new String[] {"billno", "reason", "billdate", "creator", "createtime", "transactiontype"}) {
            log.set(key, xBill.get(key));
        }
        DynamicObjectCollection logRows = log.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            DynamicObject logRow = logRows.addNew();
            logRow.set("changetype", row.get("changetype"));
            logRow.set("srcbillid", row.getLong("srcbillid"));
            logRow.set("srcbillno", orderNos.get(row.getLong("srcbillid")));
            logRow.set("srcbillentryid", row.getLong("srcbillentryid"));
            logRow.set("srcbillentryseq", row.getInt("srcbillentryseq"));
            logRow.set("bookdate", datesByRow.get(String.valueOf(row.getPkValue())));
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
