/*
 * After a conversion produces target bills, this fills each bill entry's outbound keeper type,
 * owner type and, when needed, owner organization from the outbound-type rows of the bill's
 * inventory scheme. assSupplyMode first walks the targets to gather scheme ids. afterConvert then
 * loads those schemes' outbound rows once into a map keyed by scheme id and outbound-type id, and
 * looks up each entry's outbound type there. When an entry's owner type becomes "bos_org" and it
 * has no owner, an accounting organization is found for the bill's org and set as the owner. Two
 * instance maps cache organization lookups across all bills of one conversion.
 */
package kd.mmc.pom.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class StockOutOwnerBotpPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(StockOutOwnerBotpPlugin.class);

    /**
     * Cache of loaded "bos_org" objects keyed by organization id, filled on first use so each
     * owner organization is loaded only once per plugin instance.
     */
    private final Map<Long, DynamicObject> orgIdDycMaps = new HashMap<>(16);

    /**
     * Cache of OrgUnitServiceHelper.getFromOrgs results keyed by inventory organization id; an
     * empty or null result is stored too, so a lookup that found nothing is not repeated.
     */
    private final Map<Long, List<Long>> orgAccountMap = new HashMap<>(16);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        List<Long> stockEntryIds = new ArrayList<>(16);
        Map<Long, String> stockEntryIdAndSupplyMode = new HashMap<>(16);
        Map<String, Map<String, String>> invSchemeIdAndOutOwnerType = new HashMap<>(16);
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] mftProOrders = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        // 获取供料方式
        List<Object> invSchemeIds = assSupplyMode(stockEntryIds, stockEntryIdAndSupplyMode, mftProOrders);

        // One query loads every outbound-type row of all referenced schemes. The key
        // "schemeId_typeId" (for scheme 100 and type 7, "100_7") identifies a row, and a later row
        // with the same pair replaces an earlier one.
        DynamicObjectCollection invSchemeDynColl = QueryServiceHelper.query("im_invscheme", "id,outinvtypeentry.outinvtype,outinvtypeentry.outownertype1,outinvtypeentry.outkeepertype1", new QFilter[] {new QFilter("id", "in", invSchemeIds)});
        for (DynamicObject invSchemeDyn : invSchemeDynColl) {
            Object invSchemeId = invSchemeDyn.get("id");
            Map<String, String> ownerKeeperTypes = new HashMap<>(16);
            ownerKeeperTypes.put("outownertype1", invSchemeDyn.getString("outinvtypeentry.outownertype1"));
            ownerKeeperTypes.put("outkeepertype1", invSchemeDyn.getString("outinvtypeentry.outkeepertype1"));
            invSchemeIdAndOutOwnerType.put(invSchemeId + "_" + getDyObjId(invSchemeDyn.get("outinvtypeentry.outinvtype")), ownerKeeperTypes);
        }

        // Distinct org ids let the company lookup run once for all bills; it is skipped when no
        // bill has an org, leaving an empty map so later lookups give null.
        Set<Long> orgIds = new HashSet<>(mftProOrders.length);
        for (ExtendedDataEntity mftProOrder : mftProOrders) {
            DynamicObject mftProOrderDyn = mftProOrder.getDataEntity();
            if (mftProOrderDyn.getDynamicObject("org") != null) {
                orgIds.add(mftProOrderDyn.getDynamicObject("org").getLong("id"));
            }
        }
        Map<Long, Long> batchsupplyOwner = new HashMap<>(16);
        if (!orgIds.isEmpty()) {
            batchsupplyOwner = AcctOrgUtil.getBatchCompanyByOrgAndCorporation(orgIds);
        }

        // 更新领料单，货主字段
        for (ExtendedDataEntity mftProOrder : mftProOrders) {
            DynamicObject mftProOrderDyn = mftProOrder.getDataEntity();
            DynamicObject invScheme = mftProOrderDyn.getDynamicObject("invscheme");
            // A bill without an inventory scheme has no outbound-type rows to take types from.
            if (invScheme == null) {
                continue;
            }
            Object invSchemeId = invScheme.get("id");
            DynamicObjectCollection billEntry = mftProOrderDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntry) {
                Long outinvTypeId = getDyObjId(entry.get("outinvtype"));
                DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
                // Every outbound-type row of the bill's scheme is compared with the entry's type,
                // and the map lookup runs for each row, relying on its key having been loaded by
                // the query above; only the matching row changes the entry.
                for (DynamicObject outInvTypeRow : outInvTypeEntry) {
                    Long dyObjId = getDyObjId(outInvTypeRow.get("outinvtype"));
                    Map<String, String> outInvTypeMap = invSchemeIdAndOutOwnerType.get(invSchemeId + "_" + dyObjId);
                    String outOwnerType = outInvTypeMap.get("outownertype1");
                    String outKeeperType = outInvTypeMap.get("outkeepertype1");
                    // Only a row whose type id equals the entry's updates it, and only when
                    // neither type is an empty string; a null type passes these checks and is
                    // written as null.
                    if (dyObjId != null && (dyObjId.equals(outinvTypeId) && !"".equals(outOwnerType) && !"".equals(outKeeperType))) {
                        entry.set("outkeepertype", outKeeperType);
                        String outownertype = entry.getString("outownertype");
                        // Logs the new owner type next to the entry's previous value before it is
                        // overwritten.
                        logger.info("outOwnerType---new---"+outOwnerType+"----outownertype---"+outownertype);
                        entry.set("outownertype", outOwnerType);
                        DynamicObject outowner = entry.getDynamicObject("outowner");
                        DynamicObject org = mftProOrderDyn.getDynamicObject("org");
                        // Reads back the owner type just set, so the owner is filled only for an
                        // organization owner type, and an owner already on the entry is kept.
                        if ("bos_org".equals(entry.getString("outownertype")) && outowner == null && org != null) {
                            Long invorgId = (Long)org.getPkValue();
                            List<Long> idList = null;
                            // 通过组织id去获取核算组织
                            if (orgAccountMap.containsKey(invorgId)) {
                                idList = orgAccountMap.get(invorgId);
                            } else {
                                idList = OrgUnitServiceHelper.getFromOrgs("05", invorgId, "10");
                                orgAccountMap.put(invorgId, idList);
                            }
                            // The company from the batch lookup is only a fallback: when
                            // getFromOrgs returns ids, the first one wins, e.g. batch 5 and list
                            // [9, 12] gives 9; with an empty list and no batch entry the value
                            // stays null.
                            Long acctOrgByMftOrg = batchsupplyOwner.get(invorgId);
                            if(idList != null && !idList.isEmpty()) {
                                acctOrgByMftOrg = idList.get(0);
                            }
                            logger.info("outowner---invorgId---"+invorgId+"----acctOrgByMftOrg---"+acctOrgByMftOrg);
                            // A null or non-positive id leaves the owner unset.
                            if (acctOrgByMftOrg != null && acctOrgByMftOrg > 0) {
                                DynamicObject account = orgIdDycMaps.get(acctOrgByMftOrg);
                                if (account == null) {
                                    // Loaded from cache on the first miss and remembered in
                                    // orgIdDycMaps, so the same object instance is then set on
                                    // every entry with this owner.
                                    account = BusinessDataServiceHelper.loadSingleFromCache(acctOrgByMftOrg, "bos_org");
                                    orgIdDycMaps.put(acctOrgByMftOrg, account);
                                }
                                entry.set("outowner", account);
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Walks the target bills in order, adding one scheme id per bill to the returned list (null
     * when the scheme is missing, duplicates kept) and every entry's source entry id to
     * stockEntryIds. It then reads each source entry's supply mode from "pom_mftstock" into
     * stockEntryIdAndSupplyMode, keyed by stock entry id.
     */
    private List<Object> assSupplyMode(List<Long> stockEntryIds, Map<Long, String> stockEntryIdAndSupplyMode, ExtendedDataEntity[] mftProOrders) {
        List<Object> invSchemeIds = new ArrayList<>(16);
        for (ExtendedDataEntity mftProOrder : mftProOrders) {
            DynamicObject mftProOrderDyn = mftProOrder.getDataEntity();
            invSchemeIds.add(getDyObjId(mftProOrderDyn.get("invscheme")));
            DynamicObjectCollection billentry = mftProOrderDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billentry) {
                stockEntryIds.add(entry.getLong("srcbillentryid"));
            }
        }

        int size = stockEntryIds.size();
        int currentIndex = 0;
        int count = 0;
        // Ids are queried in chunks of at most 1000: endIndex grows by 1000 per pass, so 2500 ids
        // give queries of 1000, 1000 and 500, and zero ids give no query.
        while (currentIndex < size) {
            count += 1;
            int endIndex = 1000 * count;
            List<Object> stockEntryIdQueryList = new LinkedList<>();
            while (currentIndex < endIndex && currentIndex < size) {
                stockEntryIdQueryList.add(stockEntryIds.get(currentIndex++));
            }
            if (!stockEntryIdQueryList.isEmpty()) {
                DynamicObjectCollection mftStockDynColl = QueryServiceHelper.query("pom_mftstock", "stockentry,stockentry.id, stockentry.supplymode", new QFilter[] {new QFilter("stockentry.id", "in", stockEntryIdQueryList)});
                for (DynamicObject mftStockDyn : mftStockDynColl) {
                    Long stockEntryId = mftStockDyn.getLong("stockentry.id");
                    String supplyMode = mftStockDyn.getString("stockentry.supplymode");
                    stockEntryIdAndSupplyMode.put(stockEntryId, supplyMode);
                }
            }
        }
        return invSchemeIds;
    }

    /**
     * Returns the "id" of a DynamicObject or a Long as it is; null and any other type, such as an
     * Integer or String, give null.
     */
    public static Long getDyObjId(Object dyObj) {
        if (dyObj == null) {
            return null;
        }
        if (dyObj instanceof DynamicObject) {
            return ((DynamicObject)dyObj).getLong("id");
        }
        if (dyObj instanceof Long) {
            return (Long)dyObj;
        }
        return null;
    }
}
