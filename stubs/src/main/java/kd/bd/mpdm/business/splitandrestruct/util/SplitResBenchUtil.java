/*
 * Small replacement of the sister module's helper (not its real code): the split-restructure
 * workbench's quantity refresh, for when the split-restructure bills built from restructuring
 * bills fail to save because the quantities they rest on are out of date.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;
import kd.bos.host.Store;

public class SplitResBenchUtil {
    /**
     * The quantity a stale-quantity message names. The module's code never shows that message and
     * no check in this module emits it: a save check on the split-restructure bill would.
     */
    private static final String STALE_QTY = "可改制数量";

    /** Whether the failure text tells of out-of-date quantities. */
    public static boolean isRefreshQty(String errorText) {
        return errorText != null && errorText.contains(STALE_QTY);
    }

    /**
     * Brings the split-restructure bills already stored that were built from these restructuring
     * bills (their link rows name one of them) up to the restructuring bills' pbrestructurqty and
     * pbcanrestructurqty. The writes are kept when the caller's transaction rolls back.
     */
    public static void updateSegResQty(List<DynamicObject> segResBills, List<DynamicObject> restructurBills) {
        if (segResBills.isEmpty() || restructurBills.isEmpty()) {
            return;
        }
        String sourceEntity = restructurBills.get(0).getDataEntityType().getName();
        Map<Long, DynamicObject> sources = new HashMap<>();
        restructurBills.forEach(bill -> sources.put(bill.getLong("id"), bill));
        Store.beginNotSupported();
        try {
            for (DynamicObject stored : Store.records(segResBills.get(0).getDataEntityType().getName())) {
                for (DynamicObject link : Links.of(stored)) {
                    DynamicObject source = sources.get(link.getLong("sbillid"));
                    if (source != null && sourceEntity.equals(link.getString("sentity"))) {
                        DynamicObject segResBill = Store.copy(stored, false);
                        segResBill.set("pbrestructurqty", source.getBigDecimal("pbrestructurqty"));
                        segResBill.set("pbcanrestructurqty", source.getBigDecimal("pbcanrestructurqty"));
                        Store.save(segResBill);
                        break;
                    }
                }
            }
        } finally {
            Store.endNotSupported();
        }
    }
}
