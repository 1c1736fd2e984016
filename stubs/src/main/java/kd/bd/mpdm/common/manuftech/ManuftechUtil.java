/*
 * Small replacement of the sister module's helper (not its real code): the accounting
 * organisation of manufacturing organisations.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ManuftechUtil {
    /**
     * Organisation id to its accounting organisation id: the first organisation the relation of
     * view "05" to view "10" gives, else its company. Organisations with neither are left out.
     */
    public static Map<Long, Object> getAccountingOrgIdByMftOrgId(Set<Long> orgIds) {
        Map<Long, Long> companies = AcctOrgUtil.getBatchCompanyByOrgAndCorporation(orgIds);
        Map<Long, Object> accountingOrgs = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Long> related = OrgUnitServiceHelper.getFromOrgs("05", orgId, "10");
            Long accountingOrg = related.isEmpty() ? companies.get(orgId) : related.get(0);
            if (accountingOrg != null) {
                accountingOrgs.put(orgId, accountingOrg);
            }
        }
        return accountingOrgs;
    }
}
