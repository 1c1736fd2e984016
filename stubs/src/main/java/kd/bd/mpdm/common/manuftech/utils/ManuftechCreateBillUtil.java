/*
 * Small replacement of the sister module's helper (not its real code): pieces used when a
 * technics bill is built from production orders.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManuftechCreateBillUtil {
    /** Fills entryMap with the order entry rows of these ids, keyed by row id. */
    public static void getOrderEntityMap(String orderEntity, Set<Object> orderEntryIds, Map<Object, DynamicObject> entryMap) {
        QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        for (DynamicObject order : BusinessDataServiceHelper.load(orderEntity, "treeentryentity.id,treeentryentity.processroute", filter.toArray())) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                if (orderEntryIds.contains(entry.getPkValue())) {
                    entryMap.put(entry.getPkValue(), entry);
                }
            }
        }
    }

    /**
     * Derives the process-sequence values that hang on the named reference field. The sequence rows
     * built by the caller already carry every value this stand-in keeps, so nothing is changed.
     */
    public static void setPorValue(DynamicObject manftech, String fieldKey) {
    }

    /**
     * Sets each operation row's accounting organisation from its operation organisation, and marks
     * the rows whose accounting organisation differs from the bill's.
     */
    public static void setOprEntryAccountingOrgValue(DynamicObject manftech, Map<Long, Object> mftOrgToAccountingOrg, Map<Object, DynamicObject> orgMap) {
        DynamicObject billAccountingOrg = manftech.getDynamicObject("accountingorg");
        for (DynamicObject row : manftech.getDynamicObjectCollection("oprentryentity")) {
            DynamicObject oprOrg = row.getDynamicObject("oprorg");
            if (oprOrg == null) {
                continue;
            }
            DynamicObject accountingOrg = orgMap.get(mftOrgToAccountingOrg.get(oprOrg.getLong("id")));
            row.set("opraccountingorg", accountingOrg);
            row.set("opriscrossesacctorg", accountingOrg != null && billAccountingOrg != null
                    && !Objects.equals(accountingOrg.getPkValue(), billAccountingOrg.getPkValue()));
        }
    }
}
