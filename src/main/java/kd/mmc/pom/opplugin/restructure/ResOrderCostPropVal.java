/*
 * Checks restructure orders on submit when startnewbill is set. It gathers component material ids
 * from the diffreturnstockentry and extrafeedstockentry rows and asks MaterialInvInfoHelper for
 * their inventory settings in the order's org. It then flags rows that lack a batch number where
 * the material enables lots, or lack a location where the warehouse has locations open. Each check
 * collects row seq values into its own list, and those values are joined and reported as one error
 * per check. For type B orders without a cost-carryover material, checkCostFieldMustInput follows
 * BOTP links from the pre-restructure production order to find downstream documents of the kinds
 * listed in downPageKey.
 */
package kd.mmc.pom.opplugin.restructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 改制工单提交校验：部件新建模式下校验差异退料、额外补料组件的批号与仓位，以及成本结转物料。
 */
public class ResOrderCostPropVal extends AbstractValidator {

    /**
     * 生产工单的下游单据标识
     */
    public static final String[] downPageKey = {"im_mdc_mftproorder",
            "im_mdc_mftreturnorder",
            "im_mdc_mftfeedorder",
            "im_mdc_mftmanuinbill",
            "im_mdc_mftreturnbill",
            "pom_mftorderreport",
            "sfc_processreportbill"};

    /**
     * Lists the order and entry fields that validate reads, including nested paths such as the
     * warehouse's isopenlocation and the material's masterid.
     */
    @Override
    public Set<String> preparePropertys() {
        // The capacity of 32 holds the 20 fields added below without a rehash, since 20 is under
        // the 24-entry threshold at the default load factor.
        Set<String> fields = new HashSet<>(32);
        fields.add("pbordernumber");
        fields.add("startnewbill");
        fields.add("diffreturnstockentry");
        fields.add("diffreturnstockentry.seq");
        fields.add("diffreturnstockentry.diffmaterial");
        fields.add("diffreturnstockentry.diffmftmaterial");
        fields.add("diffreturnstockentry.diffmftmaterial.masterid");
        fields.add("diffreturnstockentry.diffwarehouse");
        fields.add("diffreturnstockentry.diffwarehouse.isopenlocation");
        fields.add("diffreturnstockentry.diffretlocation");
        fields.add("diffreturnstockentry.diffbatchno");
        fields.add("extrafeedstockentry");
        fields.add("extrafeedstockentry.seq");
        fields.add("extrafeedstockentry.extmaterial");
        fields.add("extrafeedstockentry.extmftmaterial");
        fields.add("extrafeedstockentry.extmftmaterial.masterid");
        fields.add("extrafeedstockentry.extwarehouse");
        fields.add("extrafeedstockentry.extwarehouse.isopenlocation");
        fields.add("extrafeedstockentry.extretlocation");
        fields.add("extrafeedstockentry.extbatchno");
        return fields;
    }

    /**
     * Runs once per data entity in the batch and only acts when the operation key is submit and
     * the order has startnewbill set.
     */
    @Override
    public void validate() {
        //当前操作
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            // The four row lists are recreated for each order, so seq numbers from one order never
            // appear in another order's messages.
            List<String> locationRows = new ArrayList<>();
            List<String> feedLocationRows = new ArrayList<>();
            List<String> retBatchNoRows = new ArrayList<>();
            List<String> feedBatchNoRows = new ArrayList<>();
            DynamicObject order = extendedDataEntity.getDataEntity();
            String restructurtype = order.getString("restructurtype");
            /**
             * 仅提交操作且部件新建模式下
             */
            if ("submit".equals(operateKey) && order.getBoolean("startnewbill")) {
                DynamicObjectCollection retDc = order.getDynamicObjectCollection("diffreturnstockentry");
                DynamicObjectCollection feedDc = order.getDynamicObjectCollection("extrafeedstockentry");
                // Rows without diffmftmaterial are dropped, and the masterid primary key of the
                // rest is cast to Long for the inventory lookup.
                List<Long> retIds = retDc.stream().filter(m -> m.getDynamicObject("diffmftmaterial") != null)
                        .map(m -> (Long) (m.getDynamicObject("diffmftmaterial").getDynamicObject("masterid").getPkValue()))
                        .collect(Collectors.toList());
                // Feed rows use the extmaterial primary key directly, both for the lookup here and
                // for the batch filter below.
                List<Long> feedIds = feedDc.stream().filter(m -> m.getDynamicObject("extmaterial") != null)
                        .map(m -> (Long) (m.getDynamicObject("extmaterial").getPkValue()))
                        .collect(Collectors.toList());
                //库存批量查询单据体物料启用信息
                DynamicObject org = order.getDynamicObject("org");
                // The lookup map has a single entry keyed by the order's org, so the result is
                // read back under that same org key.
                Map<Long, List<Long>> org2Material = new HashMap<>();
                org2Material.put((Long) org.getPkValue(), retIds);
                Map<Long, Map<Long, DynamicObject>> retMaterialInvInfo = MaterialInvInfoHelper.batchGetMaterialInvInfo(org2Material);
                //差异退料适用，未启用仓位的仓库则不必录入仓位
                for (DynamicObject ret : retDc) {
                    // A row is a candidate only when a warehouse is chosen and no location is
                    // entered; the warehouse's isopenlocation flag then decides whether the
                    // location is required.
                    if (ret.getDynamicObject("diffwarehouse") != null && ret.getDynamicObject("diffretlocation") == null) {
                        DynamicObject warehouse = ret.getDynamicObject("diffwarehouse");
                        if (warehouse.getBoolean("isopenlocation")) {
                            // seq is turned into a string so that String.join can later build the
                            // row list, for example rows 3 and 7 become "3,7".
                            locationRows.add(ret.getInt("seq") + "");
                        }
                    }
                }
                // If the lookup returns nothing, retBatchNoRows stays empty and no batch error is
                // raised for return rows.
                if (!retMaterialInvInfo.isEmpty()) {
                    Map<Long, DynamicObject> materialInvInfo = retMaterialInvInfo.get((Long) org.getPkValue());
                    if (!materialInvInfo.isEmpty()) {
                        // Collects the material ids whose inventory info has enablelot set. The
                        // stream below keeps rows whose diffbatchno is null or empty and whose
                        // diffmaterial key is in this set. For example, a lot-enabled material
                        // left blank on rows 1 and 4 yields ["1","4"].
                        Set<Long> materialIns = new HashSet<>(8);
                        for (Map.Entry<Long, DynamicObject> entry : materialInvInfo.entrySet()) {
                            // enablelot marks the materials that must carry a batch number.
                            if (entry.getValue().getBoolean("enablelot")) {
                                materialIns.add(entry.getKey());
                            }
                        }
                        //差异退料物料启用批号，不录入批号不允许通过
                        retBatchNoRows = retDc.stream().filter(d -> (d.get("diffbatchno") == null || "".equals(d.get("diffbatchno"))) &&
                                        d.getDynamicObject("diffmaterial") != null &&
                                        materialIns.contains(d.getDynamicObject("diffmaterial").getPkValue()))
                                .map(d -> d.getInt("seq") + "")
                                .collect(Collectors.toList());
                    }
                }
                //额外补料适用，未启用仓位的仓库则不必录入仓位
                for (DynamicObject feed : feedDc) {
                    // Same location rule as for return rows, applied to extwarehouse and
                    // extretlocation.
                    if (feed.getDynamicObject("extwarehouse") != null && feed.getDynamicObject("extretlocation") == null) {
                        DynamicObject warehouse = feed.getDynamicObject("extwarehouse");
                        if (warehouse.getBoolean("isopenlocation")) {
                            feedLocationRows.add(feed.getInt("seq") + "");
                        }
                    }
                }
                //额外补料
                Map<Long, List<Long>> feedorg2Material = new HashMap<>();
                // Feed materials get their own batch lookup in the same org, independent of the
                // return-row lookup.
                feedorg2Material.put((Long) org.getPkValue(), feedIds);
                Map<Long, Map<Long, DynamicObject>> feedMaterialInvInfo = MaterialInvInfoHelper.batchGetMaterialInvInfo(feedorg2Material);
                if (!feedMaterialInvInfo.isEmpty()) {
                    Map<Long, DynamicObject> materialInvInfo = feedMaterialInvInfo.get((Long) org.getPkValue());
                    if (!materialInvInfo.isEmpty()) {
                        // Builds the lot-enabled id set for feed materials. The stream below flags
                        // rows whose extbatchno is null or empty while extmaterial is in this set.
                        Set<Long> materialIns = new HashSet<>(8);
                        for (Map.Entry<Long, DynamicObject> entry : materialInvInfo.entrySet()) {
                            if (entry.getValue().getBoolean("enablelot")) {
                                materialIns.add(entry.getKey());
                            }
                        }
                        //额外物料启用批号，不录入批号不允许通过
                        feedBatchNoRows = feedDc.stream().filter(d -> (d.get("extbatchno") == null || "".equals(d.get("extbatchno"))) &&
                                        d.getDynamicObject("extmaterial") != null &&
                                        materialIns.contains(d.getDynamicObject("extmaterial").getPkValue()))
                                .map(d -> d.getInt("seq") + "")
                                .collect(Collectors.toList());
                    }
                }
                //成本结转物料
                DynamicObject pacostmaterial = order.getDynamicObject("pacostmaterial");

                HashSet<Long> orderEntryIds = new HashSet<>(1);
                Set<Long> needDealOrderEntryIds = BizDataExtractUtils
                        .getNeedDealOrderEntryIds(orderEntryIds);
                // Only restructure type B reaches the cost-carryover message. It is added when the
                // returned set is empty, pacostmaterial is null and checkCostFieldMustInput finds
                // downstream documents of the order, and it names the order's pbordernumber.
                if ("B".equals(restructurtype)) {
                    if(needDealOrderEntryIds.isEmpty()){
                        if(pacostmaterial == null && !"".equals(checkCostFieldMustInput(order))){
                            this.addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("改制前的生产工单“%1$s”存在下游单据，需录入成本结转业务相关字段。",
                                            "ResOrderCostPropVal_0", "mmc-pom-opplugin",new Object[0]),
                                            order.getString("pbordernumber")));
                        }
                    }
                }
                //差异退料物料校验批号
                if (!retBatchNoRows.isEmpty()) {
                    // The row numbers fill the %1$s slot, so rows 2 and 5 produce a single message
                    // listing "2,5". Batch errors are added before location errors.
                    String billRes = String.join(",", retBatchNoRows);
                    this.addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("差异退料组件第%1$s行需录入“批号”。",
                                    "ResOrderCostPropVal_1", "mmc-pom-opplugin",new Object[0]), billRes));
                }
                //额外补料物料校验批号
                if (!feedBatchNoRows.isEmpty()) {
                    String billRes = String.join(",", feedBatchNoRows);
                    this.addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("额外补料组件第%1$s行需录入“批号”。",
                                    "ResOrderCostPropVal_2", "mmc-pom-opplugin",new Object[0]), billRes));
                }
                //差异退料校验仓位
                if (!locationRows.isEmpty()) {
                    // Location errors follow the batch errors, one message for return rows and one
                    // for feed rows.
                    String billRes = String.join(",", locationRows);
                    this.addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("差异退料组件第%1$s行需录入“仓位”。",
                                    "ResOrderCostPropVal_3", "mmc-pom-opplugin",new Object[0]), billRes));
                }
                //额外补料校验仓位
                if (!feedLocationRows.isEmpty()) {
                    String billRes = String.join(",", feedLocationRows);
                    this.addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("额外补料组件第%1$s行需录入“仓位”。",
                                    "ResOrderCostPropVal_4", "mmc-pom-opplugin",new Object[0]), billRes));
                }
            }
        }
    }

    /**
     * 成本结转属性未录全且改制前生产工单已生成下游单据时，返回该生产工单单号
     *
     * @param order 改制工单实体
     * @return 判断有误时，返回单号，否则返回空。
     */
    public String checkCostFieldMustInput(DynamicObject order) {
        // A null order skips every check and falls through to the empty-string result.
        if (order != null) {
            // costCheck is true when org, warehouse, material or ratio is missing. Because &&
            // binds tighter than ||, a missing pacostlocation counts only when the warehouse has
            // isopenlocation set. The warehouse is non-null by the time that test runs, thanks to
            // short-circuiting.
            boolean costCheck = order.getDynamicObject("pacostorg") == null || order.getDynamicObject("pacostwarehouse") == null ||
                    order.getDynamicObject("pacostmaterial") == null || order.get("pacostratio") == null ||
                    order.getDynamicObject("pacostwarehouse").getBoolean("isopenlocation") &&
                            order.getDynamicObject("pacostlocation") == null;
            // When all cost fields are filled, the method returns "" without querying any
            // downstream documents.
            if (!costCheck) {
                return "";
            }
            String billNo = order.getString("pbordernumber");
            // Without a pbordernumber there is no production order to trace, so the method returns
            // "".
            if (billNo == null || "".equals(billNo)) {
                return "";
            }
            // Looks up pom_mftorder by bill number, and every matching id is passed to the link
            // tracker.
            DynamicObjectCollection orders = QueryServiceHelper.query("pom_mftorder", "id, billno", new QFilter[]{new QFilter("billno", "=", billNo)});
            if (orders != null) {
                // Loads the downstream link nodes for those production order ids.
                List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes("pom_mftorder",
                        orders.stream().map(m -> m.getLong("id")).toArray(Long[]::new), null);
                List<Long> downPageId = new ArrayList<>(8);
                Set<Long> checkOrderSet = new HashSet<>(8);
                //下游单据主表ID
                for (String key : downPageKey) {
                    // Converts each form key in downPageKey to its main table id, so link targets
                    // can be matched by table rather than by form.
                    downPageId.add(EntityMetadataCache.loadMainTableDefine(key).getTableId());
                }
                for (BFRowLinkDownNode node : nodes) {
                    // Each target node whose main table id is one of those downstream tables
                    // records the bill id of the source row.
                    node.getTNodes().forEach((k, v) -> {
                        if (downPageId.contains(k.getMainTableId())) {
                            checkOrderSet.add(node.getRowId().getBillId());
                        }
                    });
                }
                // Any recorded bill means the production order already has a listed downstream
                // document, so its bill number is returned for the message.
                if (!checkOrderSet.isEmpty()) {
                    return billNo;
                }
            }
        }
        return "";
    }

    /**
     * Delegates directly to the base validator, which attaches the message to the given data
     * entity.
     */
    @Override
    public void addErrorMessage(ExtendedDataEntity extendedDataEntity, String message) {
        super.addErrorMessage(extendedDataEntity, message);
    }
}
