/*
 * Stand-in of the host platform (not its real code): the link tracker. Links are the rows of the
 * "<entry>_lk" (or "billhead_lk") collections of stored bills, written by a conversion or by the
 * link fix, each naming the source entity (sentity), bill (sbillid) and row (sid).
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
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

    /** The bills linked to any of these source bills, as target entity to bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Set<Long> sources = new HashSet<>(Arrays.asList(billIds));
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (String target : Store.entities()) {
            for (DynamicObject bill : Store.records(target)) {
                if (Links.of(bill).stream().anyMatch(link -> entity.equals(link.getString("sentity")) && sources.contains(link.getLong("sbillid")))) {
                    targets.computeIfAbsent(target, name -> new HashSet<>()).add(bill.getLong("id"));
                }
            }
        }
        return targets;
    }

    /** One node per bill, holding the bills converted from it, and theirs below them. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, Long[] billIds, Object options) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (Long billId : billIds) {
            nodes.add(downNode(entity, billId, new HashSet<>()));
        }
        return nodes;
    }

    private static BFRowLinkDownNode downNode(String entity, Long billId, Set<String> seen) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(new BFRowId(TableDefine.of(entity).getTableId(), billId));
        if (seen.add(entity + "#" + billId)) {
            findTargetBills(entity, new Long[] {billId}).forEach((target, ids) -> ids.forEach(id -> {
                BFRowLinkDownNode child = downNode(target, id, seen);
                node.getTNodes().put(child.getRowId(), child);
            }));
        }
        return node;
    }
}
