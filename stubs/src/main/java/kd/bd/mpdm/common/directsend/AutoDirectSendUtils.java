/*
 * Small replacement of the sister module's helper (not its real code): the automatic direct-send
 * rules. Their entity is never shown, so the rules are plain records of "mpdm_directsendrule" in
 * the store: {entity (the source bill entity, e.g. pom_mftorderreport), org}. An organisation
 * without a rule for the entity is left out, which switches direct send off for its bills.
 */
package kd.bd.mpdm.common.directsend;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AutoDirectSendUtils {
    /** Organisation id to the id of its direct-send rule for the entity (the first one found). */
    public static Map<Long, Long> getOrgIdAndRuleId(String entity, Set<Long> orgIds) {
        Map<Long, Long> orgIdAndRuleId = new HashMap<>();
        QFilter filter = new QFilter("entity", "=", entity).and("org", "in", orgIds);
        for (DynamicObject rule : QueryServiceHelper.query("mpdm_directsendrule", "id,org", filter.toArray())) {
            orgIdAndRuleId.putIfAbsent(rule.getLong("org"), rule.getLong("id"));
        }
        return orgIdAndRuleId;
    }

    /** A row is sent directly when it is stocked in automatically and its order row is set for direct send. */
    public static boolean isNeedDirectSend(DynamicObject sumEntry, String entity) {
        return sumEntry.getBoolean("isautowarehouse") && sumEntry.getBoolean("manufactureentryid.directsend");
    }
}
