/*
 * Rejects submitting or auditing internal-processing manufacturing orders whose rows either lack a
 * link to an outsourcing purchase order entry or together ask for more base quantity than that
 * entry still has available. validate walks every order in the batch, reports unlinked rows, and
 * totals base quantity per source entry id across all orders. checkBaseQty then asks
 * getPurOrderMap for each entry's quantity minus what audited orders already use, and compares
 * that remainder with the totals. The map built in validate must be complete before checkBaseQty
 * runs.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 提交时校验基本数量是否超过
 */
public class EntrustedOrderSubmitVal extends AbstractValidator {

    /**
     * Entity key of the outsourcing purchase order, used both to recognise a row's source bill
     * type and as the entity queried for available quantity.
     */
    private static final String PM_OM_PURORDERBILL = "pm_om_purorderbill";
    private static final Log logger = LogFactory.getLog(EntrustedOrderSubmitVal.class);

    @Override
    public void validate() {

        // Keyed by source entry id, it holds the summed base quantity of every matching row in the
        // whole batch, so two orders drawing on the same entry are checked together.
        Map<Long, BigDecimal> purorderEntryIds = new HashMap<>(16);
        //提交或审核时才校验
        String operateKey = this.getOperateKey();

        //判断参考来源信息
        if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            //组织不为空且交易类型为内部加工时，记录来源委外订单分录的id和累计基本数量
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                DynamicObject transactionType = dataEntity.getDynamicObject("transactiontype");
                // Only orders with an organisation and an internal-processing transaction type are
                // checked; the same test is repeated in checkBaseQty.
                if (dataEntity.getDynamicObject("org") != null && transactionType != null && transactionType.getBoolean("isinnerprocess")) {
                    DynamicObjectCollection ecoll = dataEntity.getDynamicObjectCollection("treeentryentity");
                    // Collects row seq values for the error text; as a hash set it merges
                    // duplicates and does not keep row order.
                    Set<String> indexSet = new HashSet<String>(16);
                    for (DynamicObject row : ecoll) {

                        // Rows without a positive process entry id are ignored entirely.
                        if (row.getLong("oprentryid") > 0) {
                            Long bizsourceentryid = row.getLong("bizsourceentryid");
                            String bizsourcebilltypee = row.getString("bizsourcebilltypee_id");
                            String seq = row.getString("seq");
                            //来源单据类型为 委外订单
                            if (PM_OM_PURORDERBILL.equals(bizsourcebilltypee) && bizsourceentryid > 0L) {
                                BigDecimal baseqty = row.getBigDecimal("baseqty");
                                //统计数量校验
                                if (purorderEntryIds.containsKey(bizsourceentryid)) {
                                    // Example: rows of 40 and 50 pointing at entry 7 leave 90
                                    // stored for entry 7.
                                    baseqty = baseqty.add(purorderEntryIds.get(bizsourceentryid));
                                }
                                purorderEntryIds.put(bizsourceentryid, baseqty);

                            } else {
                                // A process row whose source is not an outsourcing purchase order
                                // entry is reported as unlinked.
                                indexSet.add(seq);
                            }

                        }
                    }
                    if (indexSet.size() > 0) {
                        // Joins the seq values with the ideographic list mark, e.g. 2、5, to fill
                        // the single placeholder.
                        String seqs = indexSet.stream().collect(Collectors.joining("、"));
                        super.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行分录未与工序委外订单关联，请进入‘详细信息->参考信息’页签添加。", "EntrustedOrderSubmitVal_0", "mmc-pom-opplugin", new Object[0]), seqs));
                    }

                }
            }
            //进行校验基本数量
            this.checkBaseQty(purorderEntryIds);
        }


    }

    /**
     * 进行校验基本数量
     *
     * @param purorderEntryIds 数据
     */
    private void checkBaseQty(Map<Long, BigDecimal> purorderEntryIds) {


        //查询数据并处理
        Map<Long, Map<String, Object>> purOrderMap = this.getPurOrderMap(purorderEntryIds);

        //校验单据来源
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject transactionType = dataEntity.getDynamicObject("transactiontype");
            // These filters repeat those in validate; if they drift apart, a row could look up an
            // entry id that was never totalled.
            if (dataEntity.getDynamicObject("org") != null && transactionType != null && transactionType.getBoolean("isinnerprocess")) {
                DynamicObjectCollection ecoll = dataEntity.getDynamicObjectCollection("treeentryentity");

                for (DynamicObject row : ecoll) {
                    if (row.getLong("oprentryid") > 0) {

                        Long bizsourceentryid = row.getLong("bizsourceentryid");
                        String bizsourcebilltypee = row.getString("bizsourcebilltypee_id");
                        String seq = row.getString("seq");

                        //来源单据类型为 委外订单
                        if (PM_OM_PURORDERBILL.equals(bizsourcebilltypee) && bizsourceentryid > 0L) {
                            //基本数量
                            BigDecimal baseQty = purorderEntryIds.get(bizsourceentryid);
                            // A missing entry means the query found no purchase order entry with
                            // that id.
                            Map<String, Object> purtempMap = purOrderMap.get(bizsourceentryid);
                            //判断获取的不为空
                            if (purtempMap == null) {
                                super.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行分录关联的工序委外订单不存在。", "EntrustedOrderSubmitVal_1", "mmc-pom-opplugin", new Object[0]), seq));
                                // Skips the quantity comparison, which needs the fetched map.
                                continue;
                            }
                            // Already reduced by the quantities on audited orders, see
                            // getPurOrderMap.
                            BigDecimal billBaseQty = (BigDecimal) purtempMap.get("baseqty");
                            String billno = (String) purtempMap.get("billno");
                            //基本数量
                            if (billBaseQty.compareTo(baseQty) < 0) {
                                // The comparison uses the batch total, so every row linked to an
                                // overdrawn entry gets its own error. Example: 100 available minus
                                // 30 on audited orders leaves 70; rows of 40 and 50 total 90, so
                                // both rows fail and the message shows 70, since
                                // stripTrailingZeros turns 70.00 into 70.
                                super.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行分录基本数量超过关联的工序委外订单“%2$s”可受托的基本数量%3$s。",
                                        "EntrustedOrderSubmitVal_2", "mmc-pom-opplugin", new Object[0]), seq, billno, billBaseQty.stripTrailingZeros().toPlainString()));
                            }

                        }
                    }
                }
            }
        }


    }

    /**
     * 查询数据并处理
     */
    private Map<Long, Map<String, Object>> getPurOrderMap(Map<Long, BigDecimal> purorderEntryIds) {
        // Maps each purchase order entry id to its bill number, entry id and remaining base
        // quantity.
        Map<Long, Map<String, Object>> purOrderMap = new HashMap<>(16);

        //工序委外订单 查询 委外订单的值
        QFilter qf = new QFilter("billentry.id", "in", purorderEntryIds.keySet());
        String sql = "id,billno,billentry.id,billentry.seq,billentry.srcbillid,billentry.srcbillentryid,billentry.srcbillentity,"
                + "billentry.baseqty,billentry.baseunit";

        // Reads every requested entry in one query; try-with-resources closes the data set.
        try (DataSet rows = QueryServiceHelper.queryDataSet("pm_om_purorderbill_query2", PM_OM_PURORDERBILL, sql,
                qf.toArray(), "", -1)) {
            for (Row row : rows) {
                //分录ID
                Long entryid = row.getLong("billentry.id");
                //基本数量 可受托基本数量
                BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
                //委外订单单据编号
                String billno = row.getString("billno");

                Map<String, Object> tmap = new HashMap<>(16);
                tmap.put("billno", billno);
                tmap.put("baseqty", baseqty);
                tmap.put("entryid", entryid);

                // Entry ids are unique, so each entry gets one map value.
                purOrderMap.put(entryid, tmap);

            }
        }

        //扣减已审核工单中关联同一委外订单分录的基本数量
        QFilter auditedOrderFilter = new QFilter("treeentryentity.bizsourceentryid", "in", purorderEntryIds.keySet());
        // Only orders in status C count as already using quantity.
        auditedOrderFilter.and("billstatus", "=", "C");

        String auditedOrderFields = "id,treeentryentity.baseqty,treeentryentity.baseunit,treeentryentity.bizsourceentryid";

        // Queries manufacturing orders whose rows point at the same source entries.
        try (DataSet rows = QueryServiceHelper.queryDataSet("pom_mftorder_query2", "pom_mftorder", auditedOrderFields,
                auditedOrderFilter.toArray(), "", -1)) {
            for (Row row : rows) {
                //来源分录ID
                Long bizsourceentryid = row.getLong("treeentryentity.bizsourceentryid");
                //生产数量
                BigDecimal orignalQty = row.getBigDecimal("treeentryentity.baseqty");

                Map<String, Object> tMap = purOrderMap.get(bizsourceentryid);
                // Rows whose source entry was not found by the first query are ignored, so a
                // missing entry still produces the not-exist error later.
                if (tMap != null) {
                    //基本数量 可受托基本数量
                    BigDecimal baseqty = (BigDecimal) tMap.get("baseqty");
                    // Each audited row lowers the remaining quantity; several rows on one entry
                    // subtract cumulatively, and the result may go negative.
                    baseqty = baseqty.subtract(orignalQty);
                    tMap.put("baseqty", baseqty);
                    purOrderMap.put(bizsourceentryid, tMap);
                }
            }
        }

        // Logs the whole map at info level on every call.
        logger.info("purOrderMap--------" + purOrderMap);
        return purOrderMap;
    }
}
