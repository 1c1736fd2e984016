/*
 * Adjusts the target bills produced when material lines are converted from the production
 * material-stock bill (pom_mftstock), whose entries are mapped to the "billentry" rows of the
 * target. afterBuildQueryParemeter asks the framework for extra source fields, and
 * afterFieldMapping fills unit fields from the material. afterConvert then runs three steps in
 * order: set-based pick quantities (pickPairDeal), minimum-batch rounding and rework flags
 * (setMinqty), and header and entry defaults taken from the orgs and the inventory scheme. The
 * rework entry ids gathered in setMinqty are what afterConvert later uses to force the rework
 * outbound status. The two map fields are caches kept for the life of the plugin instance.
 */
package kd.mmc.pom.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.mpdm.business.helper.CloseDateHelper;
import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bd.mpdm.common.manuftech.ManTechRemainQtyHelper;
import kd.bd.mpdm.common.mftorder.dto.PickPairDto;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 生产发料表到其他单据转单插件.
 *
 */
public class StockUnitBotpPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(StockUnitBotpPlugin.class);

    /**
     * 供货核算组织映射控制
     */
    private final Map<Long, List<Long>> orgAccountMap = new HashMap<>(16);
    /**
     * Caches loaded bos_org objects by org id so that headers sharing one accounting org load it
     * only once. The map just above it caches the getFromOrgs result for each inventory org in the
     * same way.
     */
    private final Map<Long, DynamicObject> orgIdDycMaps = new HashMap<>(16);

    /**
     * 构造查询参数时执行
     * 
     * @param e
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // These source fields must be queried so they show up in the field properties map read by
        // afterConvert and setMinqty; without them the rework, order-link and min-batch steps are
        // silently skipped.
        super.afterBuildQueryParemeter(e);
        e.addSrcField("rework");
        e.addSrcField("orderid");
        e.addSrcField("considerminbatch");

    }

    /**
     * 表字段映射执行后执行
     * 
     * @param e
     */
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // Runs once per target entry, and the unit fields it sets here are the ones that
        // reCalBaseqty and pickPairDeal later read to convert base quantity into bill quantity.
        ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry"); // 分录实体标识
        if ((entities == null) || (entities.length == 0)) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dym = entity.getDataEntity();
            DynamicObject material = dym.getDynamicObject("material");
            if (material != null) {
                // The bill unit comes from the material's inventory unit and is left as mapped
                // when that unit is empty.
                if (material.getDynamicObject("inventoryunit") != null) {
                    entity.getDataEntity().set("unit", material.getDynamicObject("inventoryunit"));
                }
                // The base unit and the second unit are taken from the material master, not from
                // the material record itself.
                DynamicObject masterId = material.getDynamicObject("masterid");
                if (masterId != null) {
                    if (masterId.getDynamicObject("baseunit") != null) {
                        DynamicObject baseunit = masterId.getDynamicObject("baseunit");
                        entity.getDataEntity().set("baseunit", baseunit);
                    }
                    if (masterId.getDynamicObject("auxptyunit") != null) {
                        entity.getDataEntity().set("unit2nd", masterId.getDynamicObject("auxptyunit"));
                    }
                }

            }
        }        
    }

    /**
     * 计算基本单位数量 qty为基本单位
     * 
     * @param masterId
     *            物料ID
     * @param id
     *            最小批量计算ID
     * @param dym
     *            字段数据
     * @param formEntity
     *            单据头
     */
    private void reCalBaseqty(DynamicObject masterId, Long id, DynamicObject dym, DynamicObject formEntity) {

        // Only the three target types listed below get min-batch rounding; for any other target
        // the method returns before touching any quantity, so qty is not re-synced from baseqty
        // either.
        String tgtMainType = getTgtMainType().toString();

        HashSet<String> billnames = new HashSet<>();
        String field = "baseqty";
        String unit = "baseunit";
        billnames.add("im_mdc_mftomreqapplybill");
        billnames.add("im_mdc_mftproorder");
        billnames.add("im_mdc_mftfeedorder");
        if (!billnames.contains(tgtMainType)) {
            return;
        }
        Object masterIdPkValue = masterId.getPkValue();
        // 下游单据单位
        DynamicObject useUnit = dym.getDynamicObject(unit);
        // The precisionaccount code becomes the rounding mode of BigDecimal.divide as in
        // pickPairDeal: "2" rounds down, "3" up, anything else half up.
        int precision = useUnit.getInt("precision");
        int roundingMode = "2".equals(useUnit.getString("precisionaccount")) ? BigDecimal.ROUND_DOWN : "3".equals(useUnit.getString("precisionaccount")) ? BigDecimal.ROUND_UP : BigDecimal.ROUND_HALF_UP;
        QFilter materialInfoFiliter = new QFilter("id", "=", id);
        // 根据物料扩展ID获取最小批量和最小批量单位
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet("query_bd_materialmftinfo", "bd_materialmftinfo",
                "minbatchnum,minbatchunit,createorg,masterid", materialInfoFiliter.toArray(), null);) {

            // Keyed by material master id. A row whose create org equals the target header org
            // overwrites the entry, while any other row is kept only if nothing is stored yet, so
            // a matching-org row wins over the first-seen row.
            Map<Long, Object> materialMap = new HashMap<>(8);
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // 优先取与下游单据组织一致的创建组织的最小批量
                String orgField = "im_mdc_mftomreqapplybill".equals(tgtMainType) ? "org" : "bizorg";
                // The header org is read from "org" for the requirement-apply bill and from
                // "bizorg" for the other two targets. That header field must be set, or the cast
                // to its primary key fails.
                if (Objects.equals(next.getLong("createorg"), (Long)formEntity.getDynamicObject(orgField).getPkValue())) {
                    materialMap.put(next.getLong("masterid"), next);
                } else {
                    materialMap.putIfAbsent(next.getLong("masterid"), next);
                }
                // 获取最小批量
                next = (Row)materialMap.get(next.getLong("masterid"));
                BigDecimal minBatch = next.getBigDecimal("minbatchnum") == null ? BigDecimal.ONE : next.getBigDecimal("minbatchnum");
                // If the min batch quantity is empty it counts as 1, and if the min batch unit is
                // empty the entry's base unit is used, so the conversion becomes base unit to base
                // unit.
                Long minBatchUnit = next.getLong("minbatchunit") == null ? (Long)dym.getDynamicObject("baseunit").getPkValue() : next.getLong("minbatchunit");
                // 从最小批量转化到下游单位
                DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)masterIdPkValue, minBatchUnit, (Long)useUnit.getPkValue());
                // Rounds baseqty up to a whole number of minimum batches, expressed in the entry's
                // unit. For example, qty 25, minBatch 2, numerator 12, denominator 1 gives
                // ceil(25/24) = 2 batches, so the new baseqty is 2*2*12/1 = 48. A zero numerator
                // or a missing conversion leaves the quantity as it is.
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    // 获取单据上数量字段值
                    BigDecimal qty = dym.getBigDecimal(field);
                    // 数量除以最小包装数量, 这里取整处理, 而不是取末位处理
                    BigDecimal multy = qty.multiply(new BigDecimal(muConv.getInt("denominator"))).divide((minBatch.multiply(new BigDecimal(muConv.getInt("numerator")))), 0, RoundingMode.CEILING);
                    // 新的数量
                    BigDecimal newBaseQty = multy.multiply(minBatch).multiply(new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")), precision, roundingMode);
                    // 更新单据上的数量
                    dym.set(field, newBaseQty);
                }
            }
        }
        // After rounding, the bill quantity is rebuilt from baseqty so the two stay in step. The
        // conversion only happens when the two units differ.
        if (dym.getDynamicObject("unit") != null && dym.getDynamicObject("baseunit") != null) {
            if (!dym.getDynamicObject("unit").getPkValue().equals(dym.getDynamicObject("baseunit").getPkValue())) {
                // 基本数量转换到单据数量
                dym.set("qty", BillUnitAndQtytHelper.getDesQtyConv(masterId, dym.getDynamicObject("baseunit"), dym.getBigDecimal("baseqty"), dym.getDynamicObject("unit")));
            } else {
                // When the units are the same, the bill quantity is simply a copy of the base
                // quantity.
                dym.set("qty", dym.getBigDecimal("baseqty"));
            }
        }
        // 生产领料需求单转单时，审核数量、审核基本数量与申请数量、申请基本数量一致。 并且未领数量、基本未领数量=审核数量、审核基本数量-领料数量、基本领料数量。
        if ("im_mdc_mftomreqapplybill".equals(tgtMainType)) {
            // For the requirement-apply bill, the audited quantities mirror the requested
            // quantities. The unpicked quantity is then the audited quantity minus what has
            // already been issued.
            dym.set("auditqty", dym.getBigDecimal("qty"));
            dym.set("auditbaseqty", dym.getBigDecimal("baseqty"));
            // Issued quantities that are empty count as zero, so unpickqty equals auditqty on a
            // new bill.
            BigDecimal useoutqty = dym.getBigDecimal("useoutqty") == null ? BigDecimal.ZERO : dym.getBigDecimal("useoutqty");
            BigDecimal useoutbaseqty = dym.getBigDecimal("useoutbaseqty") == null ? BigDecimal.ZERO : dym.getBigDecimal("useoutbaseqty");
            dym.set("unpickqty", dym.getBigDecimal("auditqty").subtract(useoutqty));
            dym.set("unpickbaseqty", dym.getBigDecimal("auditbaseqty").subtract(useoutbaseqty));
        }
    }

    /**
     * 转换明细分录之后
     * 
     * @param e
     *            AfterConvertEventArgs.
     */
    public void afterConvert(AfterConvertEventArgs e) {

        // These entries are collected before pickPairDeal runs, so the array still holds the entry
        // rows that pickPairDeal may later drop for having a non-positive quantity.
        ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        Set<Object> reworkEntrys = new HashSet<>(16);
        String isbackflush = getOption().getVariableValue("isbackflush", "0");
        // Only the exact value "1" (in any case) of the conversion option isbackflush counts as
        // true. When it is true, the booking-period setup at the end of each header is skipped.
        boolean isbackflushFlag = StringUtils.isNotBlank(isbackflush) && StringUtils.equalsIgnoreCase(isbackflush, "1");
        try {
            // Any failure in the set-pick step is rewrapped as a business exception with a
            // localized message. This stops the whole conversion before the other steps run.
            pickPairDeal(e);
        } catch (Exception ex) {
            throw new KDBizException(new ErrorCode("convert exception", ResManager.loadKDString("成套领料计算异常。",
                "StockUnitBotpPlugin_12", "mmc-pom-opplugin", new Object[0])), new Object[] {ex});
        }

        // Header entities of the target bill. setMinqty always uses the first one as the header
        // for every entry.
        ExtendedDataEntity[] formEntities = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString());

        // 设置基本数量和最小批量计算后的数量
        setMinqty(entities, formEntities, fldProperties, reworkEntrys);

        // This first pass over the headers gathers org ids, inventory scheme ids and source order
        // ids. The later lookups can then be done in batches rather than once per header.
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        Set<Long> orgIds;

        // Present only because afterBuildQueryParemeter added "orderid"; if it is null, no order
        // ids are collected and isSourceOrderRework will return false.
        DynamicProperty orderidPro = fldProperties.get("orderid");
        Set<Long> orderIds = new HashSet<>(entitys.length);
        // 组织多个
        orgIds = new HashSet<>(entitys.length);
        Set<Long> invSchemeIds = new HashSet<>(entitys.length);
        for (int i = 0; i < entitys.length; i++) {
            DynamicObject obj = entitys[i].getDataEntity();
            if (obj.getDynamicObject("org") != null) {
                orgIds.add(obj.getDynamicObject("org").getLong("id"));
            }
            // 收集投料单库存方案
            if (obj.getDynamicObjectType().getProperties().containsKey("invscheme") && obj.getDynamicObject("invscheme") != null) {
                invSchemeIds.add(obj.getDynamicObject("invscheme").getLong("id"));
            }
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>)entitys[i].getValue("ConvertSource");
            // Only the first convert-source row of each header is read to find its order id, which
            // assumes at least one source row is present.
            DynamicObject srcrow = srcRows.get(0);
            if (orderidPro != null && orderidPro.getValue(srcrow) != null) {
                orderIds.add(Long.parseLong(orderidPro.getValue(srcrow).toString()));
            }
        }

        // Maps each production org to its accounting org. This is only a fallback, because the
        // org-relation lookup below takes precedence when it returns anything.
        Map<Long, Long> batchsupplyOwner = new HashMap<Long, Long>(16);
        // 根据生产组织找到所属核算组织
        if (!orgIds.isEmpty()) {
            batchsupplyOwner = AcctOrgUtil.getBatchCompanyByOrgAndCorporation(orgIds);
        }
        // 根据来源单据id找到所有来源单据的信息
        Map<Long, List<BFRow>> sourceBills = BFTrackerServiceHelper.findDirtSourceBills("pom_mftorder", orderIds.toArray(new Long[orderIds.size()]));

        // 生产组织本位币
        Map<Long, Long> currencyMap = new HashMap<>(128);
        // Each production org's base currency is looked up one org at a time. An org with no base
        // currency records null in the map.
        if (CollectionUtils.isNotEmpty(orgIds)) {
            for (Long orgId : orgIds) {
                currencyMap.put(orgId, InvBillBotpHelper.getCurrencyAndExRateTable(orgId).get("baseCurrencyID"));
            }
        }
        // If any production org has no base currency, the conversion is refused with a message
        // that tells the user where to set it up.
        Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
        // 如果核算组织本位币为空则提示
        boolean anyNull = baseCurrencyIds.stream().anyMatch(Objects::isNull);
        if (anyNull) {
            throw new KDBizException(ResManager.loadKDString("生产组件清单指定的供货组织所属的核算组织未进行本位币设置，请在“基础服务云→基础资料→财务数据→核算组织本位币设置”中进行设置。",
                "StockUnitBotpPlugin_13", "mmc-pom-opplugin", new Object[0]));
        }
        // All the currencies are loaded in one cached query, and each header's settlement currency
        // is then taken from this map by its org.
        QFilter filter = new QFilter("id", "in", baseCurrencyIds);
        Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[] {filter});

        // The inventory schemes referenced by the headers are loaded once here. The per-header
        // branch below assumes every referenced scheme is found in this map.
        Map<Object, DynamicObject> invSchemeMap = InvBillBotpHelper.getInvScheme(invSchemeIds);

        // 不良库存状态
        DynamicObject unqualifiedInvstatus = BusinessDataServiceHelper.loadSingleFromCache(1536101894978546688L, "bd_invstatus");

        // Second pass over the headers: it sets the settlement currency, the supply owner type and
        // owner, each entry's outbound owner type and status, and then the booking period.
        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject obj = entity.getDataEntity();

            DynamicObject org = obj.getDynamicObject("org");
            if (org != null) {
                // Uses the currency id collected for this org in the first pass.
                Long currencyId = currencyMap.get(org.getLong("id"));
                obj.set("settlecurrency", bdCurrency.get(currencyId));
            }
            // 当存在该字段时设置供应组织
            if (obj.getDynamicObjectType().getProperties().containsKey("invscheme") && obj.getDynamicObject("invscheme") != null) {
                // This branch runs only for target bills that have an invscheme field and have it
                // filled. Targets without the field keep whatever supply and status values were
                // mapped.
                DynamicObjectCollection billEntry = obj.getDynamicObjectCollection("billentry");

                DynamicObject invScheme = invSchemeMap.get(obj.getDynamicObject("invscheme").getPkValue());
                // The supply owner type is copied from the scheme's outbound owner type. The test
                // below depends on this value being set first.
                obj.set("supplyownertype", invScheme.get("outownertype"));

                // 供货组织-供货核算组织
                DynamicObject supplyowner = obj.getDynamicObject("supplyowner");

                // 如果是使用组织 并且 该字段为空

                if ("bos_org".equals(obj.getString("supplyownertype")) && supplyowner == null && org != null) {
                    // Only when the owner type is "bos_org", no owner was mapped and the header
                    // has an org is the owner derived. The org-relation lookup result is cached
                    // per inventory org in orgAccountMap.
                    Long invorgId = (Long)org.getPkValue();
                    List<Long> idList = null;
                    if (orgAccountMap.containsKey(invorgId)) {
                        idList = orgAccountMap.get(invorgId);
                    } else {
                        idList = OrgUnitServiceHelper.getFromOrgs("05", invorgId, "10");
                        orgAccountMap.put(invorgId, idList);
                    }
                    // Starts from the accounting org found for the production org and replaces it
                    // with the first org in the relation list when that list is not empty.
                    Long acctOrgByMftOrg = batchsupplyOwner.get((Long)org.getPkValue());
                    if (idList != null && !idList.isEmpty()) {
                        acctOrgByMftOrg = idList.get(0);
                    }

                    logger.info("supplyowner---invorgId---" + invorgId + "----acctOrgByMftOrg---" + acctOrgByMftOrg);
                    // A null or non-positive id leaves supplyowner empty.
                    if (acctOrgByMftOrg != null && acctOrgByMftOrg > 0L) {
                        // bos_org
                        DynamicObject account = orgIdDycMaps.get(acctOrgByMftOrg);// 判断组织是否加载过
                        if (account == null) {
                            account = BusinessDataServiceHelper.loadSingleFromCache(acctOrgByMftOrg, "bos_org");
                            orgIdDycMaps.put(acctOrgByMftOrg, account);
                        }
                        // The org object stored here may be shared between headers through the
                        // orgIdDycMaps cache.
                        obj.set("supplyowner", account);
                    }
                }

                // 取默认的出库货主类型对应的出库货主类型分录
                DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
                List<DynamicObject> outinvtypeisdefault =
                    outInvTypeEntry.stream().filter(item -> item.getBoolean("outinvtypeisdefault")).collect(Collectors.toList());

                // Collects the primary keys of all outbound statuses the scheme allows, so the
                // rework check can test whether a given status is among them.
                DynamicObjectCollection outInvStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
                List<Object> outinvstatus =
                    outInvStatusEntry.stream().map(item -> item.getDynamicObject("outinvstatus").getPkValue()).collect(Collectors.toList());
                List<DynamicObject> outinvstatusisdefault =
                    outInvStatusEntry.stream().filter(item -> item.getBoolean("outinvstatusisdefault")).collect(Collectors.toList());
                // Every entry gets the scheme's outbound owner type. Its outbound status is then
                // chosen by whether the entry counts as rework.
                for (DynamicObject dynamicObject : billEntry) {
                    dynamicObject.set("outownertype", invScheme.get("outownertype"));// 出库货主类型
                    // This check depends only on the header, so it gives the same answer for every
                    // entry of that header.
                    boolean sourceOrderRework = isSourceOrderRework(entity, orderidPro, sourceBills);
                    Object entryPk = dynamicObject.get("srcbillentryid");
                    // An entry counts as rework only when its header's order is traced to a
                    // production order and its source entry id was collected by setMinqty from the
                    // rework flag.
                    if (sourceOrderRework && reworkEntrys.contains(entryPk)) {
                        // 如果库存方案没有不良状态,报错
                        if (outinvstatus.contains(1536101894978546688L)) {
                            dynamicObject.set("outinvstatus", unqualifiedInvstatus);
                        } else {
                            throw new KDBizException(
                                new ErrorCode("convert exception",
                                    String.format(
                                        ResManager.loadKDString(
                                            "返工领料出库时库存事务（%1$s）的出库库存状态无“不良”状态值。", "StockUnitBotpPlugin_0",
                                            "mmc-pom-opplugin", new Object[0]), invScheme.get("name"))),
                                new Object[0]);
                        }
                    } else {
                        // 默认 出库库存状态
                        if (CollectionUtils.isNotEmpty(outinvstatusisdefault)) {
                            // Entries that are not rework take the scheme's first default outbound
                            // status. If the scheme has no default status, the mapped status
                            // stays.
                            dynamicObject.set("outinvstatus", outinvstatusisdefault.get(0).get("outinvstatus"));
                        }
                    }
                }
            }
            // The booking date is set per header from the target and source types, unless the
            // isbackflush option is on.
            if (!isbackflushFlag) {
                // 初始化账期
                CloseDateHelper.initBookDate(tgtMainType, obj, this.getSrcMainType());
            }
        }
    }

    /**
     * Reads the order id from the header's first convert-source row and looks up that order's
     * direct source rows in sourceBills. It returns true only if one of those rows has a main
     * table whose entity is pom_mftorder. It returns false when there is no tracker data, no
     * source row, no order id, or no row for that order.
     */
    private boolean isSourceOrderRework(ExtendedDataEntity entity, DynamicProperty orderidPro, Map<Long, List<BFRow>> sourceBills) {
        // An empty tracker result short-circuits the check, so no table metadata is loaded.
        if (sourceBills == null || sourceBills.size() < 1) {
            return false;
        }
        @SuppressWarnings("unchecked")
        List<DynamicObject> srcRows = (List<DynamicObject>)entity.getValue("ConvertSource");
        if (srcRows == null || srcRows.isEmpty()) {
            return false;
        }
        DynamicObject srcrow = srcRows.get(0);
        // An order id of zero means "not found", and so the check falls through to false.
        long orderid = 0L;
        if (orderidPro != null && orderidPro.getValue(srcrow) != null) {
            orderid = Long.parseLong(orderidPro.getValue(srcrow).toString());
        }
        if (orderid != 0) {
            List<BFRow> bfRows = sourceBills.get(orderid);
            if (bfRows == null || bfRows.size() < 1) {
                return false;
            }
            // The table metadata for each source row is loaded to compare its entity number, and
            // the loop stops at the first match.
            for (BFRow bfRow : bfRows) {
                BFRowId sId = bfRow.getSId();
                Long mainTableId = sId.getMainTableId();
                TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
                String entityNumber = tableDefine.getEntityNumber();
                if (StringUtils.equals("pom_mftorder", entityNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs only when the push carried a serialized PickPairDto in the conversion option. It
     * recomputes each entry's baseqty from the number of sets requested per order entry, converts
     * that to the bill quantity, and then drops entries whose base quantity is not positive.
     */
    private void pickPairDeal(AfterConvertEventArgs e) {

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);

        // Without this option variable the method does nothing, and quantities stay as mapped.
        if (getOption().containsVariable("botp_push_pickpair_dto")) {
            // The DTO gives the mode (isManuMode) and the number of sets requested for each order
            // entry.
            PickPairDto pickPairDto = SerializationUtils.fromJsonString(getOption().getVariableValue("botp_push_pickpair_dto"), PickPairDto.class);
            List<Long> stockEntryIds = new ArrayList<>();
            List<Long> orderEntryIds = new ArrayList<>();
            // 根据订单分录id和套数获取需求基本数量
            for (ExtendedDataEntity entryData : entitys) {
                DynamicObject entity = entryData.getDataEntity();
                for (DynamicObject entry : entity.getDynamicObjectCollection("billentry")) {
                    stockEntryIds.add(entry.getLong("mainbillentryid"));
                    orderEntryIds.add(entry.getLong("manuentryid"));
                }
            }
            // Order-entry quantities come from the production order's tree entries. They are the
            // default denominator of the set ratio in getRemainBaseQty.
            Map<Long, BigDecimal> orderEntryIdQty = new HashMap<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryorder", "pom_mftorder", "id,treeentryentity.id,treeentryentity.qty",
                new QFilter[] {new QFilter("treeentryentity.id", "in", orderEntryIds)}, null)) {
                for (Row row : ds) {
                    orderEntryIdQty.put(row.getLong("treeentryentity.id"), row.getBigDecimal("treeentryentity.qty"));
                }
            }

            // This helper preloads the remaining base quantities of these order entries.
            // getRemainBaseQty creates its own helper for each call.
            ManTechRemainQtyHelper mfTechQtyHelper = new ManTechRemainQtyHelper();
            // 预先缓存订单分录的剩余基本数量
            mfTechQtyHelper.cacheRemainBaseQtyByOrderMap(new HashSet<>(orderEntryIds));

            // Loads only the stock-entry fields needed for the formulas below. The entries are
            // then flattened into a map keyed by the entry id as a string, because the target
            // entry's mainbillentryid is read with getString.
            DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "id,stockentry.id,stockentry.qtytype,stockentry.demandqty,stockentry.outqty,stockentry.rejectedqty,stockentry.feedingqty,stockentry.processseq,stockentry.oprno",
                new QFilter[] {new QFilter("stockentry.id", "in", stockEntryIds)});

            Map<String, DynamicObject> stockEntryIdMap = Stream.of(stocks)
                .flatMap(stock -> stock.getDynamicObjectCollection("stockentry").stream())
                .collect(Collectors.toMap(k -> k.getString("id"), Function.identity()));
            // 按成套数量计算各分录的基本数量
            for (ExtendedDataEntity entryData : entitys) {
                DynamicObject entity = entryData.getDataEntity();
                for (DynamicObject entry : entity.getDynamicObjectCollection("billentry")) {
                   // Entries without a material keep their mapped quantities.
                   DynamicObject material = entry.getDynamicObject("material");
                   if (material != null) {
                       DynamicObject masterId = material.getDynamicObject("masterid");
                       String stockEntryId = entry.getString("mainbillentryid");
                       long orderEntryId = entry.getLong("manuentryid");
                       DynamicObject stockEntry = stockEntryIdMap.get(stockEntryId);
                       // The order-entry quantity for this entry. It is null if the order entry
                       // was not returned by the query above.
                       BigDecimal qty = orderEntryIdQty.get(orderEntryId);
                       // 成套领料如果选择针对订单分录
                       String qtytype = stockEntry.getString("qtytype");
                       BigDecimal baseQty;
                       // Both modes share the rule for qtytype "B": what is still owed is demand
                       // minus issued plus returned minus fed. For example, 100 - 30 + 5 - 10 =
                       // 65.
                       if (pickPairDto.isManuMode()) {
                           if (qtytype.equals("B")) {
                               baseQty = stockEntry.getBigDecimal("demandqty").subtract(stockEntry.getBigDecimal("outqty"))
                                   .add(stockEntry.getBigDecimal("rejectedqty")).subtract(stockEntry.getBigDecimal("feedingqty"));
                           } else {
                               // In manu mode, the share is sets requested divided by the
                               // remaining base quantity, taken to 10 decimals rounding half up,
                               // and then multiplied by demand. For example, 4
                               // / 10 * 50 = 20. A zero remaining quantity makes the division
                               // throw.
                               BigDecimal remainBaseQty = getRemainBaseQty(orderEntryId, stockEntry, qty);
                               baseQty = pickPairDto.getEntryQty(orderEntryId).divide(remainBaseQty,10,RoundingMode.HALF_UP)
                                   .multiply(stockEntry.getBigDecimal("demandqty"));
                           }
                       } else {
                           if (qtytype.equals("B")) {
                               baseQty = stockEntry.getBigDecimal("demandqty").subtract(stockEntry.getBigDecimal("outqty"))
                                   .add(stockEntry.getBigDecimal("rejectedqty")).subtract(stockEntry.getBigDecimal("feedingqty"));
                           } else {
                               // Outside manu mode, the same set share is taken, and what has
                               // already been issued, returned and fed is then applied. For
                               // example, 20 - 5 + 0 - 3 = 12.
                               BigDecimal remainBaseQty = getRemainBaseQty(orderEntryId, stockEntry, qty);
                               baseQty = pickPairDto.getEntryQty(orderEntryId).divide(remainBaseQty,10,RoundingMode.HALF_UP)
                                   .multiply(stockEntry.getBigDecimal("demandqty")).subtract(stockEntry.getBigDecimal("outqty"))
                                   .add(stockEntry.getBigDecimal("rejectedqty")).subtract(stockEntry.getBigDecimal("feedingqty"));
                           }
                       }
                       // 根据精度处理成套领料数量
                       if (entry.getDynamicObject("baseunit") != null) {
                           // The base unit's precision becomes the scale, and its precisionaccount
                           // code selects the legacy rounding mode used by setScale.
                           int precision = entry.getDynamicObject("baseunit").getInt("precision");
                           String precisionaccount = entry.getDynamicObject("baseunit").getString("precisionaccount");
                           int roundingMode;
                           // Code "2" maps to ROUND_DOWN, "3" to ROUND_UP, and anything else to
                           // ROUND_HALF_UP. For example, with precision 2 and code "2", 12.345
                           // becomes 12.34.
                           switch (precisionaccount) {
                               case "2":
                                   roundingMode = BigDecimal.ROUND_DOWN;
                                   break;
                               case "3":
                                   roundingMode = BigDecimal.ROUND_UP;
                                   break;
                               default:
                                   roundingMode = BigDecimal.ROUND_HALF_UP;
                                   break;
                           }
                           baseQty = baseQty.setScale(precision, roundingMode);
                       }
                       // The base quantity is written first, because the bill quantity below is
                       // derived from it.
                       entry.set("baseqty", baseQty);
                       // The bill quantity is converted from the base quantity only when both
                       // units are set and they differ; otherwise it is a plain copy.
                       if (entry.getDynamicObject("unit") != null && entry.getDynamicObject("baseunit") != null) {
                           if (!entry.getDynamicObject("unit").getPkValue().equals(entry.getDynamicObject("baseunit").getPkValue())) {
                               // 基本数量转换到单据数量
                               entry.set("qty", BillUnitAndQtytHelper.getDesQtyConv(masterId, entry.getDynamicObject("baseunit"),
                                   entry.getBigDecimal("baseqty"), entry.getDynamicObject("unit")));
                           } else {
                               entry.set("qty", entry.getBigDecimal("baseqty"));
                           }
                       }
                   }
                }
            }

            // Entries that end up with a zero or negative base quantity are removed from every
            // header, so a set pick never produces empty or negative lines.
            for (ExtendedDataEntity entryData : entitys) {
                DynamicObject entity = entryData.getDataEntity();
                entity.getDynamicObjectCollection("billentry").removeIf(k -> k.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) <= 0);
            }
        }
    }

    /**
     * Starts from the order-entry quantity. When the stock entry names both a process sequence and
     * an operation number, it is replaced by that operation's remaining base quantity, but only
     * when that value is present and non-zero.
     */
    private BigDecimal getRemainBaseQty(long orderEntryId, DynamicObject stockEntry, BigDecimal qty) {
        // 如果订单分录存订单计算，则按订单的基本数量去计算办料比例
        // 如果订单分录存工序事务获取出的未领数量
        BigDecimal remainBaseQty = qty;
        String processseq = stockEntry.getString("processseq");
        String oprno = stockEntry.getString("oprno");
        // Both routing fields must be non-empty; otherwise the order quantity is returned
        // unchanged, and it may be null.
        if (StringUtils.isNotEmpty(processseq) && StringUtils.isNotEmpty(oprno)) {
            Map<String, BigDecimal> manftechBaseQtyMap =
                new ManTechRemainQtyHelper().queryRemainBaseQtyByOrderMap(Collections.singleton(orderEntryId), false);
            // The helper's map key joins the order entry id, the process sequence and the
            // operation number with commas, for example "1001,10,20".
            BigDecimal manFetchBaseQty = manftechBaseQtyMap.get(orderEntryId + "," + processseq + "," + oprno);
            // A zero remaining quantity is ignored here, which keeps the order quantity as the
            // divisor.
            if (manFetchBaseQty != null && manFetchBaseQty.compareTo(BigDecimal.ZERO) != 0) {
                remainBaseQty = manFetchBaseQty;
            }
        }
        return remainBaseQty;
    }

    /**
     * 设置最小批量计算后的数量
     * 
     * @param entities
     *            ExtendedDataEntity[]
     * @param formEntities
     *            单据头
     * @param fldProperties
     *            字段数据
     * @param reworkEntrys
     *            返工领料单据分录ID
     */
    private void setMinqty(ExtendedDataEntity[] entities, ExtendedDataEntity[] formEntities, Map<String, DynamicProperty> fldProperties, Set<Object> reworkEntrys) {
        // 批量查询所有来源分录的数据
        Set<Object> srcEntryIds = new HashSet<>(entities.length);
        // setMinqty first gathers the source entry ids of all target entries. This lets a single
        // query fetch rework, min-batch and material-info data for entries whose convert source is
        // missing.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject wareOutEntry = entity.getDataEntity();
            Object srcEntryId = wareOutEntry.get("srcbillentryid");
            if (srcEntryId != null) {
                srcEntryIds.add(srcEntryId);
            }
        }
        // 批量查询来源分录信息的Map
        Map<Long, Map<String, Object>> stockEntryInfoMap = new HashMap<>(srcEntryIds.size());
        // The query fills a map from stock entry id to its rework flag, considerminbatch flag and
        // material manufacturing info id. It is used only when an entry has no convert-source
        // rows.
        if (!srcEntryIds.isEmpty()) {
            try (DataSet ds =
                QueryServiceHelper.queryDataSet("query_stockentry_info", "pom_mftstock",
                    "stockentry.id,stockentry.rework,stockentry.considerminbatch,stockentry.materialid.id as mftinfoid",
                    new QFilter[] {new QFilter("stockentry.id", "in", srcEntryIds)}, null);) {
                // Each stock entry id appears once, so a later row for the same id would simply
                // replace the earlier one.
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Map<String, Object> info = new HashMap<>(4);
                    info.put("rework", row.getBoolean("stockentry.rework"));
                    info.put("considerminbatch", row.getBoolean("stockentry.considerminbatch"));
                    info.put("mftinfoid", row.getLong("mftinfoid"));
                    stockEntryInfoMap.put(row.getLong("stockentry.id"), info);
                }
            }
        }
        // For each entry: min-batch rounding (when the target is not im_mdc_mftreqbill), then the
        // second-unit quantity, then rework collection. Each step prefers the convert-source row
        // and falls back to the queried stock-entry info.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject wareOutEntry = entity.getDataEntity();

            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>)entity.getValue("ConvertSource");
            // The cast assumes srcbillentryid holds a Long. A null value skips the queried-info
            // fallback.
            Long srcEntryId = (Long)wareOutEntry.get("srcbillentryid");
            Map<String, Object> stockEntryInfo = srcEntryId != null ? stockEntryInfoMap.get(srcEntryId) : null;
            DynamicObject material = wareOutEntry.getDynamicObject("material");
            if (material != null) {
                DynamicObject masterId = material.getDynamicObject("masterid");
                if (masterId != null) {
                    // The target type is compared by its name here, unlike the string form used
                    // elsewhere.
                    if (!"im_mdc_mftreqbill".equals(getTgtMainType().getName())) {
                        if (srcRows != null && !srcRows.isEmpty()) {
                            // The considerminbatch field property exists only because
                            // afterBuildQueryParemeter added it. When it is absent, min-batch
                            // rounding is skipped for converted rows.
                            DynamicProperty dynamicProperty = fldProperties.get("considerminbatch");
                            DynamicProperty materialidProp = fldProperties.get("materialid");
                            DynamicObject srcEntry = srcRows.get(0); // 来源分录
                            if (dynamicProperty != null) {
                                // The source flag is assumed non-null. The materialid property is
                                // read only when the considerminbatch property is present.
                                boolean considerMinBatch = (Boolean)dynamicProperty.getValue(srcEntry);
                                Long id = (Long)materialidProp.getValue(srcEntry);
                                if (considerMinBatch) {
                                    // The first header is passed for every entry, so its org
                                    // decides which create-org's min-batch row is preferred.
                                    ExtendedDataEntity formEntity = formEntities[0];
                                    DynamicObject formEntityProp = formEntity.getDataEntity();
                                    reCalBaseqty(masterId, id, wareOutEntry, formEntityProp);
                                }
                            }
                        } else if (stockEntryInfo != null) {
                            // The fallback applies min-batch rounding only when the flag is set
                            // and the manufacturing info id is positive.
                            boolean considerMinBatch = (Boolean)stockEntryInfo.get("considerminbatch");
                            Long mftInfoId = (Long)stockEntryInfo.get("mftinfoid");
                            if (considerMinBatch && mftInfoId != null && mftInfoId > 0L) {
                                ExtendedDataEntity formEntity = formEntities[0];
                                DynamicObject formEntityProp = formEntity.getDataEntity();
                                reCalBaseqty(masterId, mftInfoId, wareOutEntry, formEntityProp);
                            }
                        }
                    }
                    // 有辅助单位且换算方向为A或C时计算辅助数量
                    if (masterId.getDynamicObject("auxptyunit") != null) {
                        // The second-unit quantity is recomputed from the possibly rounded
                        // baseqty, and only for conversion directions "A" or "C".
                        String unitConvertDir = masterId.getString("unitconvertdir");
                        if ("A".equals(unitConvertDir) || "C".equals(unitConvertDir)) {
                            BigDecimal baseQty = wareOutEntry.getBigDecimal("baseqty");
                            long auxptyUnitId = masterId.getDynamicObject("auxptyunit").getLong("id");
                            long baseUnitId = masterId.getDynamicObject("baseunit").getLong("id");
                            long id = masterId.getLong("id");
                            // The StringBuilder passed here is a fresh one that is not read
                            // afterwards.
                            wareOutEntry.set("qtyunit2nd",
                                UnitConvertHelper.calculateNewQty(baseQty, auxptyUnitId, baseUnitId, id, new StringBuilder()));
                        }
                    }
                }
            }
            // Source entry ids flagged as rework are added to reworkEntrys. afterConvert uses this
            // set to give those entries the rework outbound status when the header traces back to
            // a production order.
            if (srcRows != null && !srcRows.isEmpty()) {
                DynamicProperty dynamicProperty = fldProperties.get("rework");
                DynamicObject srcEntry = srcRows.get(0); // 来源分录
                if (dynamicProperty != null) {
                    boolean rework = (Boolean)dynamicProperty.getValue(srcEntry);
                    if (rework) {
                        reworkEntrys.add(wareOutEntry.get("srcbillentryid"));
                    }
                }
            } else if (stockEntryInfo != null) {
                // The queried rework flag is used only when no convert-source row exists. A null
                // flag in the query result would fail this unboxing.
                boolean rework = (Boolean)stockEntryInfo.get("rework");
                if (rework) {
                    reworkEntrys.add(wareOutEntry.get("srcbillentryid"));
                }
            }
        }
    }
}
