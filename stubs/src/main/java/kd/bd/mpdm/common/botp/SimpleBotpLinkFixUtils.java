/*
 * Small replacement of the sister module's helper (not its real code): writes link records for
 * rows that code created rather than a conversion. Each link row becomes a row of the target
 * row's "<entry>_lk" collection (sentity, sbillid, sid), where the host stand-in's link tracker
 * reads it; a link the row already holds is not written twice.
 */
package kd.bd.mpdm.common.botp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SimpleBotpLinkFixUtils {
    public static void fixBotpLink(List<BotpLink> links, boolean replace) {
        for (BotpLink link : links) {
            Map<Long, DynamicObject> targets = new LinkedHashMap<>();
            for (BotpLinkRow row : link.getEntryLinkRows()) {
                DynamicObject target = targets.computeIfAbsent(row.getTbillId(), id -> BusinessDataServiceHelper.loadSingle(id, link.getTargetEntity()));
                if (target == null) {
                    continue;
                }
                for (DynamicObject targetRow : target.getDynamicObjectCollection(link.getTargetEntry())) {
                    if (!Objects.equals(targetRow.getPkValue(), row.getTid())) {
                        continue;
                    }
                    DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(link.getTargetEntry() + "_lk");
                    boolean known = linkRows.stream().anyMatch(l -> link.getSourceEntity().equals(l.getString("sentity"))
                            && Objects.equals(l.getLong("sbillid"), row.getSbillId()) && Objects.equals(l.getLong("sid"), row.getSid()));
                    if (!known) {
                        DynamicObject linkRow = linkRows.addNew();
                        linkRow.set("seq", row.getSeq());
                        linkRow.set("sentity", link.getSourceEntity());
                        linkRow.set("sbillid", row.getSbillId());
                        linkRow.set("sid", row.getSid());
                    }
                }
            }
            targets.values().removeIf(Objects::isNull);
            if (!targets.isEmpty()) {
                SaveServiceHelper.save(targets.values().toArray(new DynamicObject[0]));
            }
        }
    }
}
