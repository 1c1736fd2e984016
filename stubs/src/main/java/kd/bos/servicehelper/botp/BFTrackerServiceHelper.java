/*
 * Stand-in of the host platform (not its real code): the link tracker. Links are the rows of the
 * "<entry>_lk" (or "billhead_lk") collections of stored bills, written by a conversion or by the
 * link fix, each naming the source entity (sentity), bill (sbillid) and row (sid).
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Links;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {
    /** The direct source rows of each of the bills, keyed by the bill id given. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> sources = new HashMap<>();
        for (Long billId : billIds) {
            DynamicObject bill = Store.load(entity, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject link : Links.of(bill)) {
                sources.computeIfAbsent(billId, id -> new ArrayList<>()).add(new BFRow(
                        new BFRowId(TableDefine.of(link.getString("sentity")).getTableId(), link.getLong("sbillid"))));
            }
        }
        return sources;
    }
}
