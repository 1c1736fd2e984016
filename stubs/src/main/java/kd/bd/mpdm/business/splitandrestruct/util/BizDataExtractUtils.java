/*
 * Small replacement of the sister module's helper (not its real code): which production-order
 * rows a split or restructure still has to deal with.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;
import kd.bos.host.Store;

public class BizDataExtractUtils {
    /** The given order rows that no stored bill names as its source row (no downstream document yet). */
    public static Set<Long> getNeedDealOrderEntryIds(Set<Long> orderEntryIds) {
        Set<Long> needDeal = new HashSet<>(orderEntryIds);
        for (String entity : Store.entities()) {
            for (DynamicObject bill : Store.records(entity)) {
                Links.of(bill).forEach(link -> needDeal.remove(link.getLong("sid")));
            }
        }
        return needDeal;
    }
}
