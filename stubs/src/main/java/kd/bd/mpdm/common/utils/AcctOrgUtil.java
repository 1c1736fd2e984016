/*
 * Small replacement of the sister module's helper (not its real code): the company of each
 * organisation, found by walking up the "parent" references of bos_org records in the store to
 * the first one flagged "iscompany" (the organisation itself included).
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AcctOrgUtil {
    /** Organisation id to its company id; organisations without a company are left out. */
    public static Map<Long, Long> getBatchCompanyByOrgAndCorporation(Set<Long> orgIds) {
        Map<Long, Long> companies = new HashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            while (org != null && !org.getBoolean("iscompany")) {
                org = org.getDynamicObject("parent");
            }
            if (org != null) {
                companies.put(orgId, org.getLong("id"));
            }
        }
        return companies;
    }
}
