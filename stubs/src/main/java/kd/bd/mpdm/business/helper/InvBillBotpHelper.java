/*
 * Small replacement of the sister module's helper (not its real code): settings that inventory
 * bills take when they are converted.
 */
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvBillBotpHelper {
    /**
     * The base currency ("baseCurrencyID") of the organisation's accounting organisation, read from
     * that organisation's bos_org record (field basecurrency); null when there is none.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Object accountingOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(Set.of(orgId)).get(orgId);
        DynamicObject accountingOrg = accountingOrgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(accountingOrgId, "bos_org");
        DynamicObject currency = accountingOrg == null ? null : accountingOrg.getDynamicObject("basecurrency");
        Map<String, Long> settings = new HashMap<>();
        settings.put("baseCurrencyID", currency == null ? null : currency.getLong("id"));
        return settings;
    }

    /** The inventory schemes (im_invscheme) of these ids, keyed by id. */
    public static Map<Object, DynamicObject> getInvScheme(Set<Long> invSchemeIds) {
        return BusinessDataServiceHelper.loadFromCache("im_invscheme", new QFilter("id", "in", invSchemeIds).toArray());
    }
}
