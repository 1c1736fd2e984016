/*
 * Completes manufacturing technics bills built by a conversion from production orders for rework.
 * After the standard mapping, each target bill whose source order entry has a process route loses
 * its process sequence rows and gets one rework sequence row. It also gets operation rows built
 * from the rows chosen on the source technics bill. The order id, entry id, source and new
 * sequence numbers, base quantity and chosen operation list all come from the conversion option
 * variables, so every target bill in one run is filled from the same source. afterConvert makes
 * three passes over the targets: it collects ids, builds rows, then sets accounting organizations
 * from one batched lookup.
 */
package kd.mmc.pom.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Conversion plug-in that does all its work in afterConvert; the private methods are called only
 * from there and read their shared input from getOption().getVariables().
 */
public class MftOrderToManFtech4ReworkOp extends AbstractConvertPlugIn {

    /**
     * The first pass gathers order entry keys and header org ids, and getOrderEntityMap then fills
     * entryMap with the order entries for those keys. The second pass rebuilds rows and the third
     * sets accounting orgs. All org ids are gathered before the single ManuftechUtil call, so one
     * mapping and one cached load of bos_org serve both header and operation rows.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entities = targetExtDataEntitySet.FindByEntityKey(tgtMainType);
        Set<Long> orgIds = new HashSet<>(entities.length);
        // Primary keys of the order entries referenced by mftentryseq; entryMap is filled for
        // exactly these keys.
        Set<Object> orderEntryIds = new HashSet<>(entities.length);
        Set<Object> processRouteIds = new HashSet<>(entities.length);
        // Order entry key to loaded order entry, filled by getOrderEntityMap.
        Map<Object, DynamicObject> entryMap = new HashMap<>(16);
        // 找出生产订单、加工路线id
        for (ExtendedDataEntity dataEntity : entities) {
            // A bill with no mftentryseq adds no key, so no order entry is loaded for it.
            if (dataEntity.getDataEntity().getDynamicObject("mftentryseq") != null) {
                orderEntryIds.add(dataEntity.getDataEntity().getDynamicObject("mftentryseq").getPkValue());
                if (dataEntity.getDataEntity().getDynamicObject("processroute") != null) {
                    processRouteIds.add(dataEntity.getDataEntity().getDynamicObject("processroute").getPkValue());
                }
            }
            if (dataEntity.getDataEntity().getDynamicObject("org") != null) {
                orgIds.add(dataEntity.getDataEntity().getDynamicObject("org").getLong("id"));
            }
        }
        // 加载生产订单分录
        ManuftechCreateBillUtil.getOrderEntityMap(getSrcMainType().getName(), orderEntryIds, entryMap);
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // 找出生产订单分录
            DynamicObject orderEntryObj = entity.getDynamicObject("mftentryseq") == null ? null : entryMap.get(entity.getDynamicObject("mftentryseq").getPkValue());
            // Rows are rebuilt only when the order entry was loaded and has a process route;
            // otherwise the converted rows stay as they are and no operation orgs are added.
            if (orderEntryObj != null && orderEntryObj.getDynamicObject("processroute") != null) {
                // 清空原有工序序列行，只保留新建的一行
                entity.getDynamicObjectCollection("proentryentity").removeAll(entity.getDynamicObjectCollection("proentryentity"));
                // The sequence row is created before the operation rows, which carry its number in
                // oprparent. setPorValue is then called with processreference, which
                // createProEntryData sets to the source sequence number.
                createProEntryData(entity);
                createOprEntryData(entity);
                ManuftechCreateBillUtil.setPorValue(entity, "processreference");
                // 此处将产生的工序的组织放入集合中
                orgIds.addAll(entity.getDynamicObjectCollection("oprentryentity").stream().filter(x -> x.getDynamicObject("oprorg") != null).map(x -> x.getDynamicObject("oprorg").getLong("id")).collect(Collectors.toSet()));
            }
        }
        // 获取核算组织对应关系
        Map<Long, Object> acctOrgIdByMftOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
        // 加载核算组织
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[]{new QFilter("id", "in", acctOrgIdByMftOrgId.values())});
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject orderEntryObj = entity.getDynamicObject("mftentryseq") == null ? null : entryMap.get(entity.getDynamicObject("mftentryseq").getPkValue());
            // 如果主表中有组织，给核算组织赋值
            if (entity.getDynamicObject("org") != null) {
                // acctOrgIdByMftOrgId maps a manufacturing org id to an accounting org key, and
                // orgMap maps that key to the loaded bos_org object, so the header value is
                // resolved in two steps.
                entity.set("accountingorg", orgMap.get(acctOrgIdByMftOrgId.get(entity.getDynamicObject("org").getLong("id"))));
            }
            // 如果有加工路线，给工序行的核算组织赋值
            if (orderEntryObj != null && orderEntryObj.getDynamicObject("processroute") != null) {
                // Only bills whose rows were rebuilt in the second pass get operation-row
                // accounting orgs, from the same acctOrgIdByMftOrgId and orgMap.
                ManuftechCreateBillUtil.setOprEntryAccountingOrgValue(entity, acctOrgIdByMftOrgId, orgMap);
            }
        }
    }

    /**
     * 创建工序行
     *
     * @param orderTechnicsObj 制造工艺单
     */
    private void createOprEntryData(DynamicObject orderTechnicsObj) {
        // These are the same variables createProEntryData reads; maxprocessseq becomes the parent
        // sequence of every new row.
        Map<String, String> map = getOption().getVariables();
        // The value is joined with an empty string before parsing, so a missing variable becomes
        // the text null and parseInt throws NumberFormatException. orderentryid must likewise be
        // numeric text.
        int newprocessseq = Integer.parseInt(map.get("maxprocessseq") + "");
        String srcprocessseq = map.get("srcprocessseq");
        String orderId = map.get("orderid");
        Long orderEntryId = Long.parseLong(map.get("orderentryid"));
        String oprentryentityinfostr = map.get("oprentryentityinfo");
        // oprentryentityinfo is a JSON array of maps, one per operation row to create, in the
        // order the rows are added. Each map gives viewoprno and may give srcoprno.
        List<Map<String, Object>> infos = (List<Map<String, Object>>) SerializationUtils.fromJsonString(oprentryentityinfostr, List.class);
        // 根据原工序标号查询被选中记录的工序
        Set<String> oprnos = getOprnosByInfos(infos);
        // Null when no technics bill for this order and entry has a sequence numbered
        // srcprocessseq; in that case no operation rows are added at all.
        DynamicObject manftechDyn = getManftechDyn(srcprocessseq, orderId, orderEntryId, oprnos);
        if (manftechDyn != null) {
            // Only source rows whose oprno is among the requested srcoprno values are indexed,
            // keyed by oprno.
            Map<String, DynamicObject> oprnoAndOprentry = new HashMap<>(oprnos.size());
            for (DynamicObject oprentry : manftechDyn.getDynamicObjectCollection("oprentryentity")) {
                String oprno = oprentry.getString("oprno");
                if (oprnos.contains(oprno)) {
                    oprnoAndOprentry.put(oprno, oprentry);
                }
            }
            // Example: maxprocessseq 3 and infos [{viewoprno 0010, srcoprno 0010}, {viewoprno
            // 0020}] give rows seq 1 and 2, oprno 0010 and 0020, oprnonum 10 and 20, and oprparent
            // 3 with oprparentnum "3".
            for (int i = 0; i < infos.size(); i++) {
                Map<String, Object> info = infos.get(i);
                DynamicObject newEntryObj = orderTechnicsObj.getDynamicObjectCollection("oprentryentity").addNew();
                // 源单据的工序编码
                String viewoprno = info.get("viewoprno") + "";
                newEntryObj.set("seq", i + 1);
                newEntryObj.set("oprno", viewoprno);
                // viewoprno must be integer text; oprno keeps the text while oprnonum drops
                // leading zeros.
                newEntryObj.set("oprnonum", Integer.parseInt(viewoprno));
                newEntryObj.set("oprparent", newprocessseq);
                newEntryObj.set("oprparentnum", newprocessseq + "");
                newEntryObj.set("oprstatus", "A");
                // The source row is found by the srcoprno text among the rows indexed above.
                DynamicObject srcEntryObj = oprnoAndOprentry.get(info.get("srcoprno") + "");
                newEntryObj.set("oprsourcetype", "B");
                // 源工序存在时复制源工序，否则按默认值创建
                if (srcEntryObj != null) {
                    createSingleEntryData(newEntryObj, srcEntryObj);
                } else {
                    // Used when no source row matches: a base batch of one, time units A, and the
                    // currency whose number is CNY, loaded from the cache.
                    newEntryObj.set("basebatchqty", BigDecimal.ONE);
                    newEntryObj.set("oproverlaptimeunit", "A");
                    newEntryObj.set("oprtimeunit", "A");
                    newEntryObj.set("currencyfield", BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter("number", "=", "CNY").toArray()));
                }
            }
        }
    }

    /**
     * 将源单据的一条工序行复制到新单
     *
     * @param newEntryObj 新加的数据
     * @param srcEntryObj 原单据的数据
     */
    private void createSingleEntryData(DynamicObject newEntryObj, DynamicObject srcEntryObj) {
        // 加工类型
        newEntryObj.set("machiningtype", srcEntryObj.get("machiningtype"));
        // 工序组织
        newEntryObj.set("oprorg", srcEntryObj.get("oprorg"));
        //工作中心
        newEntryObj.set("oprworkcenter", srcEntryObj.get("oprworkcenter"));
        //采购组织
        newEntryObj.set("purchaseorg", srcEntryObj.get("purchaseorg"));
        //默认车间
        newEntryObj.set("oprworkshop", srcEntryObj.get("oprworkshop"));
        //作业
        newEntryObj.set("oproperation", srcEntryObj.get("oproperation"));
        //控制类型
        newEntryObj.set("oprctrlstrategy", srcEntryObj.get("oprctrlstrategy"));
        // 标准产量
        newEntryObj.set("oprstandardqty", srcEntryObj.get("oprstandardqty"));
        // 加工周期单位数量
        newEntryObj.set("oprqty", srcEntryObj.get("oprqty"));
        // 加工周期单位
        newEntryObj.set("oprunit", srcEntryObj.get("oprunit"));
        //失效
        newEntryObj.set("oprinvalid", srcEntryObj.get("oprinvalid"));
        //计划开始时间
        newEntryObj.set("oprplanbegintime", srcEntryObj.get("oprplanbegintime"));
        // 计划完工时间offset
        newEntryObj.set("oprplanfinishtime", srcEntryObj.get("oprplanfinishtime"));
        // 最早开始时间offset
        newEntryObj.set("oprearliestbegintime", srcEntryObj.get("oprearliestbegintime"));
        // 最晚开始时间offset
        newEntryObj.set("oprlatestbegintime", srcEntryObj.get("oprlatestbegintime"));
        // 最早完工时间offset
        newEntryObj.set("oprearliestfinishtime", srcEntryObj.get("oprearliestfinishtime"));
        //最晚完工时间offset
        newEntryObj.set("oprlatestfinishtime", srcEntryObj.get("oprlatestfinishtime"));
        //可否拆分
        newEntryObj.set("oprissplit", "0");
        // 最小工时
        newEntryObj.set("oprminworktime", srcEntryObj.get("oprminworktime"));
        // 工时单位
        newEntryObj.set("oprtimeunit", srcEntryObj.get("oprtimeunit"));
        // 可否重叠
        newEntryObj.set("oprisprocessoverlap", "0");
        // 重叠时间单位
        newEntryObj.set("oproverlaptimeunit", srcEntryObj.get("oproverlaptimeunit"));
        //理论上级工序号
        newEntryObj.set("parentoprid", srcEntryObj.get("parentoprid"));
        // 基准单位数量
        newEntryObj.set("headqty", srcEntryObj.get("headqty"));
        // 基准单位
        newEntryObj.set("headunit", srcEntryObj.get("headunit"));
        // 工序计划产量
        newEntryObj.set("operationqty", srcEntryObj.get("operationqty"));
        // 工序计划单位
        newEntryObj.set("operationunit", srcEntryObj.get("operationunit"));
        // 基准批量
        newEntryObj.set("basebatchqty", srcEntryObj.get("basebatchqty"));
        // 供应信息及结算信息（委外属性）
        /** 采购组 */
        newEntryObj.set("purchasegroup", srcEntryObj.get("purchasegroup"));
        /** 采购员 */
        newEntryObj.set("purchaseperson", srcEntryObj.get("purchaseperson"));
        // 委外供应商
        newEntryObj.set("supplier", srcEntryObj.get("supplier"));
        // 委外币别
        newEntryObj.set("currencyfield", srcEntryObj.get("currencyfield"));
        // 税率
        newEntryObj.set("taxrate", srcEntryObj.get("taxrate"));
        // Both price fields are copied unchanged; nothing here recalculates one from the other or
        // from taxrate.
        newEntryObj.set("taxprice", srcEntryObj.get("taxprice"));
        newEntryObj.set("price", srcEntryObj.get("price"));
        // 结算单位
        newEntryObj.set("settlementunit", srcEntryObj.get("settlementunit"));
        // 结算系数
        newEntryObj.set("settlementcoefficient", srcEntryObj.get("settlementcoefficient"));
        // wastetaxprice, wasteprice, scriptaxprice and scripprice are copied unchanged as well.
        newEntryObj.set("wastetaxprice", srcEntryObj.get("wastetaxprice"));
        newEntryObj.set("wasteprice", srcEntryObj.get("wasteprice"));
        newEntryObj.set("scriptaxprice", srcEntryObj.get("scriptaxprice"));
        newEntryObj.set("scripprice", srcEntryObj.get("scripprice"));
        // 工序信息
        newEntryObj.set("collaborative", srcEntryObj.get("collaborative"));
        // 工作站
        newEntryObj.set("workstation", srcEntryObj.get("workstation"));
        // 工序说明
        newEntryObj.set("oprdescription", srcEntryObj.get("oprdescription"));
        newEntryObj.set("upperqty", srcEntryObj.get("upperqty"));
        newEntryObj.set("floorqty", srcEntryObj.get("floorqty"));
        // 检验方式
        newEntryObj.set("inspectiontype", srcEntryObj.get("inspectiontype"));
        // 采购员
        newEntryObj.set("purchaser", srcEntryObj.get("purchaser"));
        // 成本归集中心
        newEntryObj.set("ecostcenter", srcEntryObj.get("ecostcenter"));
        newEntryObj.set("ismilestoneprocess", srcEntryObj.get("ismilestoneprocess"));
        // 返工工序
        newEntryObj.set("reworkprocess", "1");
        // Inspection, accounting org and source reference fields are copied unchanged from the
        // source row.
        newEntryObj.set("firstinspection", srcEntryObj.get("firstinspection"));
        newEntryObj.set("firstinspectioncontrol", srcEntryObj.get("firstinspectioncontrol"));
        newEntryObj.set("beginworkbf", srcEntryObj.get("beginworkbf"));
        newEntryObj.set("opraccountingorg", srcEntryObj.get("opraccountingorg"));
        newEntryObj.set("opriscrossesacctorg", srcEntryObj.get("opriscrossesacctorg"));
        newEntryObj.set("entrymftentryseq", srcEntryObj.get("entrymftentryseq"));
        newEntryObj.set("accountmanfetchid", srcEntryObj.get("accountmanfetchid"));
        newEntryObj.set("entrybillno", srcEntryObj.get("entrybillno"));
        // Every copied row ends marked as a rework process, whatever the source row held.
        newEntryObj.set("reworkprocess", "1");
    }

    /**
     * 加载制造工艺单，同时加载工序行
     *
     * @param srcprocessseq 源单据的返工工序号（这里的返工工序号不是单据上的工序号，是理论上的工序号）
     * @param orderId       生产订单id
     * @param orderEntryId  生产订单分录id
     * @param oprnos        源单据的工序编码
     * @return 制造工艺单
     */
    private DynamicObject getManftechDyn(String srcprocessseq, String orderId, Long orderEntryId, Set<String> oprnos) {
        // The proentryentity filter matches bills that have any sequence row with that number.
        // loadSingle returns the whole bill with all its operation rows, and the caller then keeps
        // only the rows whose oprno was requested.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("manufactureorderid", "=", orderId));
        filters.add(new QFilter("mftentryseq.id", "=", orderEntryId));
        filters.add(new QFilter("proentryentity.processseq", "=", srcprocessseq));
        return BusinessDataServiceHelper.loadSingle("sfc_manftech", filters.toArray(new QFilter[3]));
    }

    /**
     * 获取源单据的工序编码
     *
     * @param infos 工序行信息
     * @return 源单据的工序编码
     */
    private Set<String> getOprnosByInfos(List<Map<String, Object>> infos) {
        // Missing or empty srcoprno values are skipped and duplicates collapse, so the set may be
        // smaller than infos. Values are stored as text to match oprno strings.
        Set<String> oprnos = new HashSet<>();
        for (Map<String, Object> info : infos) {
            if (!ObjectUtils.isEmpty(info.get("srcoprno"))) {
                oprnos.add(info.get("srcoprno") + "");
            }
        }
        return oprnos;
    }

    /**
     * 创建工序序列行数据
     *
     * @param orderTechnicsObj 制造工艺单
     */
    private void createProEntryData(DynamicObject orderTechnicsObj) {
        // The row is added before the query, so when no sequence matches, it stays in the
        // collection with no values set.
        DynamicObject newEntryObj = orderTechnicsObj.getDynamicObjectCollection("proentryentity").addNew();
        Map<String, String> map = getOption().getVariables();
        String newprocessseq = map.get("maxprocessseq");
        String srcprocessseq = map.get("srcprocessseq");
        String orderId = map.get("orderid");
        Long orderEntryId = Long.parseLong(map.get("orderentryid"));
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("manufactureorderid", "=", orderId));
        filters.add(new QFilter("mftentryseq.id", "=", orderEntryId));
        filters.add(new QFilter("proentryentity.processseq", "=", srcprocessseq));
        // Aliases let the result be read by short names; only the quantity and plan times are used
        // below.
        String selectFields = "proentryentity.processseq processseq,proentryentity.processseqname processseqname,proentryentity.processseqtype processseqtype,proentryentity.processseqqty processseqqty,proentryentity.processplanbegintime processplanbegintime,"
            + "proentryentity.processplanendtime processplanendtime,proentryentity.processremark processremark,proentryentity.sourceseqid sourceseqid,proentryentity.processreference processreference,proentryentity.processrelation processrelation,"
            + "proentryentity.processoutput processoutput,proentryentity.processoutputdesc processoutputdesc,proentryentity.processinput processinput,proentryentity.processinputdesc processinputdesc,proentryentity.processplanintime processplanintime,proentryentity.processplanouttime processplanouttime,"
            + "proentryentity.baseprocessseqqty baseprocessseqqty";
        // queryOne gives one flattened row of the bill and its sequence entry, or null when
        // nothing matches.
        DynamicObject proentryentity = QueryServiceHelper.queryOne("sfc_manftech", selectFields, filters.toArray(new QFilter[3]));
        if (proentryentity != null) {
            newEntryObj.set("seq", 1);
            // Example: maxprocessseq "3" and srcprocessseq "1" give a row with processseq 3 and
            // processreference 1. The operation rows use 3 as oprparent.
            newEntryObj.set("processseq", newprocessseq);
            newEntryObj.set("processseqname", getProcessseqName());
            newEntryObj.set("processseqtype", "D");
            newEntryObj.set("processseqqty", proentryentity.get("processseqqty"));
            newEntryObj.set("processplanbegintime", proentryentity.get("processplanbegintime"));
            newEntryObj.set("processplanendtime", proentryentity.get("processplanendtime"));
            // baseprocessseqqty comes from the variables, not from the source row; a missing or
            // non-numeric value makes the BigDecimal constructor throw.
            newEntryObj.set("baseprocessseqqty", new BigDecimal(map.get("baseprocessseqqty")));
            newEntryObj.set("processreference", srcprocessseq);
        }
    }

    /**
     * 返工工序
     *
     * @return 返工工序名称
     */
    private String getProcessseqName() {
        // Returns the localized text for key MftOrderToManFtech4ReworkOp_0 in mmc-pom-opplugin,
        // with the Chinese text as the default.
        return ResManager.loadKDString("返工工序", "MftOrderToManFtech4ReworkOp_0", "mmc-pom-opplugin", new Object[0]);
    }

}
