/*
 * Stops stock records from being unaudited while their linked order entry is not in a normal
 * state. The order entity comes from the "manuorder" option or, failing that, from
 * EntityNameUtils. Each record's order entry id goes into one of two id sets: one for ordinary
 * work orders and one for simple outsourcing purchase orders. A shared map leads each id back to
 * its records. Each non-empty set is then checked in a single query, and any mapped record whose
 * status fields are not "A" gets an error.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockUnAuditOnAddVal extends AbstractValidator {
    public void validate() {
        // An empty default means the option is absent, so the entity name is derived from the
        // validated entity key instead.
        String mftorder =  getOption().getVariableValue("manuorder", "");
        if("".equals(mftorder)){
            mftorder =  EntityNameUtils.getEntityName(1, 0, getEntityKey());
        }
        Set<Object> orderEntryPks = new HashSet<>(16);
        // Keyed by order entry primary key and shared by both checks. Every record that points at
        // the entry is kept, so each of them receives that entry's error.
        Map<Object, List<ExtendedDataEntity>> orderEntryStockMap = new HashMap<>(this.getDataEntities().length);
        //采购订单集合
        Set<Object> purOrderEntryPks = new HashSet<Object>(16);
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject manufactureStock = rowDataEntity.getDataEntity();
            //生产事务类型
            DynamicObject transactiontype = manufactureStock.getDynamicObject("transactiontypeid");
            //校验生产事务类型是否为空
            if (transactiontype == null) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("生产事务类型为空，请检查对应的工单。", "StockUnAuditOnAddVal_14", "mmc-pom-opplugin"));
            } else {
                // A record with a transaction type but no order entry is added to neither set, so
                // no status check runs for it.
                DynamicObject orderEntry = (DynamicObject) manufactureStock.get("orderentryid");
                //非简单委外订单的工单分录
                if (!"pm_om_purorderbill".equals(mftorder)) {
                    if (orderEntry != null) {
                        orderEntryPks.add(orderEntry.getPkValue());
                        orderEntryStockMap.computeIfAbsent(orderEntry.getPkValue(), k -> new ArrayList<>()).add(rowDataEntity);
                    }
                } else {
                    if (orderEntry != null) {
                        purOrderEntryPks.add(orderEntry.getPkValue());
                        orderEntryStockMap.computeIfAbsent(orderEntry.getPkValue(), k -> new ArrayList<>()).add(rowDataEntity);
                    }
                }
            }

        }

        if (!orderEntryPks.isEmpty()) {
            String selectFields = "billno,treeentryentity.id entryID,treeentryentity.bizstatus bizstatus ,treeentryentity.planstatus planstatus";
            // One query covers every collected entry id, so the cost does not grow with one round
            // trip per record.
            QFilter entryIdFilter = new QFilter("treeentryentity.id", "in", orderEntryPks);
            try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-pom-StockUnAuditOnAddVal", mftorder, selectFields, new QFilter[]{entryIdFilter}, "")) {
                while (ds.hasNext()) {
                    Row arow = ds.next();
                    // A null status becomes "" and so fails the "A" comparison below, meaning an
                    // entry with no business status is rejected.
                    String bizstatus = arow.get("bizstatus") == null ? "" : arow.getString("bizstatus");
                    List<ExtendedDataEntity> rowDataEntities = orderEntryStockMap.get(arow.get("entryID"));
                    // Skips rows whose entry id was never mapped; only records put into the map
                    // can receive errors.
                    if (rowDataEntities == null)
                        continue;
                    for (ExtendedDataEntity rowDataEntity : rowDataEntities) {
                        DynamicObject manufactureStock = rowDataEntity.getDataEntity();
                        DynamicObject orderEntry = (DynamicObject) manufactureStock.get("orderentryid");
                        // Falls back to "1" when the entry has no entryseq property or its value is
                        // null, so the message always has a row number.
                        String indexseq = "1";
                        if (orderEntry != null && orderEntry.containsProperty("entryseq")) {
                            indexseq = orderEntry.get("entryseq") == null ? "1" : String.valueOf(orderEntry.get("entryseq"));
                        }
                        if (!StringUtils.equals("A", bizstatus)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("工单（编号：%1$s；行号：%2$s）的业务状态不为“正常”，不允许反审核。", "StockUnAuditOnAddVal_15", "mmc-pom-opplugin"), arow.getString("billno"), indexseq));
                        }
                    }
                }
            }
        }

        //校验采购订单相关的单据
        validPurOrderBillStatus(mftorder, purOrderEntryPks, orderEntryStockMap);

    }

    /**
     * Checks simple outsourcing purchase order entries by their billentry row close and row
     * terminate statuses instead of bizstatus.
     */
    private void validPurOrderBillStatus(String mftorder, Set<Object> orderEntryPks, Map<Object, List<ExtendedDataEntity>> orderEntryStockMap) {
        if (orderEntryPks.isEmpty()) return;
        String selectFields = "billno,billentry.id entryID,billentry.rowclosestatus rowclosestatus ,billentry.rowterminatestatus rowterminatestatus";
        QFilter qf = new QFilter("billentry.id", "in", orderEntryPks);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), mftorder, selectFields, qf.toArray(), "");) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                //简单委外订单的"行关闭状态",
                String rowclosestatus = arow.get("rowclosestatus") == null ? "" : arow.getString("rowclosestatus");
                //简单委外订单的"行终止状态",
                String rowterminatestatus = arow.get("rowterminatestatus") == null ? "" : arow.getString("rowterminatestatus");

                List<ExtendedDataEntity> rowDataEntities = orderEntryStockMap.get(arow.get("entryID"));
                if (rowDataEntities == null) {
                    continue;
                }
                //简单委外订单的“行关闭状态”或者“行终止状态”不等于“正常”时报错
                if (!(StringUtils.equals("A", rowclosestatus) && StringUtils.equals("A", rowterminatestatus))) {
                    for (ExtendedDataEntity rowDataEntity : rowDataEntities) {
                        this.addErrorMessage(rowDataEntity, ResManager.loadKDString("简单委外订单的“行关闭状态”或者“行终止状态”不等于“正常”。",
                                "StockUnAuditOnAddVal_11", "mmc-pom-opplugin"));
                    }
                }
            }
        }
    }
}
