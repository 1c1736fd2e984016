/*
 * Validates a production order change bill against the production order rows it changes. For every
 * bill, commonValidate queries each source order entry to confirm its plan, task and business
 * status. validateRPTQty checks the push-down report quantity against its cap on the bill itself.
 * On submit or audit, submitValidate loads the stock-in quantities of all source entries in one
 * query and flags rows whose base quantity is lower than their total, and showtipMsg turns the
 * result into a warning or an error according to the order's transaction type. Row numbers in
 * messages are 1-based and joined with commas, such as "2,5".
 */
package kd.mmc.pom.opplugin.manufacturechange;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class XMftOrderSubmitOnAddVaOp extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        for (int i = 0; i < this.dataEntities.length; i++) {
            // Collects the 1-based numbers of rows whose source order entry fails the status
            // check; a fresh list per bill keeps each message limited to that bill's own rows.
            List<Integer> commonCheckList = new ArrayList<>();

            DynamicObject xMftorderchange = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection xMftEntry = xMftorderchange.getDynamicObjectCollection("treeentryentity");
            // The status and report-quantity checks run regardless of operation key; only the
            // stock-in check below is limited to submit and audit.
            commonValidate(xMftEntry,commonCheckList);
            validateRPTQty(this.dataEntities[i]);
            String billno = xMftorderchange.getString("billno");
            // All failing rows of a bill are reported in one message instead of one message per
            // row.
            if (!commonCheckList.isEmpty()){
                String commonRows = commonCheckList.stream().map(String::valueOf).collect(Collectors.joining(","));
                this.addErrorMessage(dataEntities[i],
                        String.format(
                                ResManager.loadKDString(
                                        "生产工单变更单第%s条分录对应的生产工单行，行状态须满足条件：计划状态为“计划确认”或“下达”；任务状态不为“完工”；业务状态为“正常”。",
                                        "XMftOrderSubmitOnAddVaOp_0", "mmc-pom-opplugin", new Object[0]),
                                commonRows));
            }
            // 提交或审核
            if("submit".equals(operateKey) || "audit".equals(operateKey)){
                List<Integer> submitCheckList = new ArrayList<>();
                // The returned control code applies to every flagged row of the bill.
                String controlqty = submitValidate(xMftEntry,submitCheckList);
                if (!submitCheckList.isEmpty()){
                    String submitRows = submitCheckList.stream().map(String::valueOf).collect(Collectors.joining(","));
                    showtipMsg(controlqty,dataEntities[i],submitRows,billno);
                }
            }
        }
    }

    /**
     * Code B adds a warning whose text lacks the failed wording, code C adds an error that
     * includes it, and any other code adds no message at all.
     */
    private void showtipMsg(String qtyControl,ExtendedDataEntity dataEntity, String rows, String billno) {
        // 审核
        if("audit".equals(this.getOperateKey())){
            String errormsg = String.format(
                    ResManager.loadKDString("生产工单变更单“%1$s” 第“%2$s”行，基本数量小于累计入库基本数量，审核失败。",
                            "XMftOrderSubmitOnAddVaOp_5", "mmc-pom-opplugin", new Object[0]),
                    billno, rows);
            if("B".equals(qtyControl)){
                errormsg = String.format(
                        ResManager.loadKDString("生产工单变更单“%1$s” 第“%2$s”行，基本数量小于累计入库基本数量。",
                                "XMftOrderSubmitOnAddVaOp_51", "mmc-pom-opplugin", new Object[0]),
                        billno, rows);
                this.addWarningMessage(dataEntity,errormsg);
            }else if("C".equals(qtyControl)){
                this.addErrorMessage(dataEntity,errormsg);
            }
        }else{
            String submitMsg = String.format(
                    ResManager.loadKDString("生产工单变更单“%1$s” 第“%2$s”行，基本数量小于累计入库基本数量，提交失败。",
                            "XMftOrderSubmitOnAddVaOp_2", "mmc-pom-opplugin", new Object[0]),
                    billno, rows);
            if("B".equals(qtyControl)){
                submitMsg = String.format(
                        ResManager.loadKDString("生产工单变更单“%1$s” 第“%2$s”行，基本数量小于累计入库基本数量。",
                                "XMftOrderSubmitOnAddVaOp_21", "mmc-pom-opplugin", new Object[0]),
                        billno, rows);
                this.addWarningMessage(dataEntity,submitMsg);
            }else if("C".equals(qtyControl)){
                this.addErrorMessage(dataEntity,submitMsg);
            }
        }
    }

    private void commonValidate(DynamicObjectCollection entry, List<Integer> rowList) {
        int entrycount = entry.getRowCount();
        for (int i = 0; i < entrycount; i++) {
            DynamicObject entryRow = entry.get(i);
            Object srcEntryId = entryRow.get("srcbillentryid");
            // Rows with a blank source entry ID have no order row to check and are never flagged
            // here.
            if (!StringUtils.isBlank(srcEntryId)) {
                // 生产工单的分录ID=变更单的分录的源单分录ID
                QFilter filter = new QFilter("treeentryentity.id", "=",Long.valueOf(srcEntryId.toString()));
                // 工单状态--计划状态：计划确认，下达
                filter.and(new QFilter("treeentryentity.planstatus", "in",new String[]{"B", "C"}));
                // 工单状态--任务状态不为完工
                filter.and(new QFilter("treeentryentity.taskstatus","!=","C"));
                // 工单状态--业务状态为正常
                filter.and(new QFilter("treeentryentity.bizstatus","=","A"));
                // One existence query runs per row, so a bill with many rows issues as many
                // queries.
                boolean exists = QueryServiceHelper.exists("pom_mftorder", new QFilter[] { filter });
                if (!exists) {
                    // A row is flagged when no order entry matches its ID or any one of the three
                    // status conditions fails.
                    rowList.add(i + 1);
                }
            }
        }
    }


    private String submitValidate(DynamicObjectCollection entry, List<Integer> rowList) {
        // C is the default when the query returns no rows. Otherwise each returned row overwrites
        // it, so the last row read decides for the whole bill when entries come from orders with
        // different transaction types.
        String qtycontrol = "C";
        int entrycount = entry.getRowCount();
        Set<Long> orderEntrySet = new HashSet<>(16);
        for (DynamicObject row : entry) {
            // The source entry IDs of all rows are gathered so the order quantities are fetched in
            // a single query.
            Long srcbillentryid = row.getLong("srcbillentryid");
            orderEntrySet.add(srcbillentryid);
        }
        Map<Long, Map<String, Object>> orderData = new HashMap<>(16);
        String sql = "transactiontype.qtycontrol,treeentryentity.id,treeentryentity.quainwaqty,treeentryentity.unquainwaqty,"
                + "treeentryentity.scrinwaqty,treeentryentity.repinwaqty,treeentryentity.waitcheckqty,treeentryentity.inwarmax";
        QFilter qf = new QFilter("treeentryentity.id", "in", orderEntrySet);
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("query_mftorder",
                "pom_mftorder", sql,
                qf.toArray(), "");
        try {
            for (Row row : queryDataSet) {
                Long entryid = row.getLong("treeentryentity.id");
                qtycontrol = row.getString("transactiontype.qtycontrol");
                // 合格入库数量
                java.math.BigDecimal quainwaqty = row.getBigDecimal("treeentryentity.quainwaqty");
                // 不合格入库数量
                java.math.BigDecimal unquainwaqty = row.getBigDecimal("treeentryentity.unquainwaqty");
                // 报废入库数量
                java.math.BigDecimal scrinwaqty = row.getBigDecimal("treeentryentity.scrinwaqty");
                Map<String, Object> orderMap = new HashMap<>(16);
                orderMap.put("entryid", entryid);
                orderMap.put("quainwaqty", quainwaqty);
                orderMap.put("unquainwaqty", unquainwaqty);
                orderMap.put("scrinwaqty", scrinwaqty);
                // Keyed by the order entry ID so each change row can find its order row directly.
                orderData.put(entryid, orderMap);
            }
        } finally {
            if (null != queryDataSet) {
                queryDataSet.close();
            }
        }
        // With no matching order rows nothing is flagged, and only the control code is returned.
        if (!orderData.isEmpty()) {
            for(int i = 0; i < entrycount; ++i) {
                DynamicObject entryrow = entry.get(i);
                // 源单（生产工单）分录ID
                Long srcbillentryid = entryrow.getLong("srcbillentryid");
                BigDecimal qty = entryrow.getBigDecimal("baseqty");
                if (orderData.containsKey(srcbillentryid)) {
                    Map<String, Object> map = orderData.get(srcbillentryid);
                    BigDecimal quainwaqty = (BigDecimal) map.get("quainwaqty");
                    BigDecimal unquainwaqty = (BigDecimal)map.get("unquainwaqty");
                    BigDecimal scrinwaqty = (BigDecimal)map.get("scrinwaqty");
                    // Total stock-in is qualified plus unqualified plus scrap quantity; for 50, 30
                    // and 20 the total is 100.
                    BigDecimal suminwaqty = quainwaqty.add(unquainwaqty).add(scrinwaqty);
                    // A base quantity of 90 against that total of 100 flags the row, while 100
                    // passes, since only a strictly smaller quantity counts.
                    if (qty.compareTo(suminwaqty) < 0) {
                        rowList.add(i + 1);
                    }
                }
            }
        }
        return qtycontrol;
    }

    /**
     * Checks only the bill's own fields with no query; each offending row adds its own error
     * message rather than joining a list of rows.
     */
    private void validateRPTQty(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject entryrow = entry.get(i);
            // 下推汇报数量
            BigDecimal rptqty = entryrow.getBigDecimal("rptqty");
            BigDecimal rptmaxqty = entryrow.getBigDecimal("repmaxqty");
            boolean isconreportqty = entryrow.getBoolean("isconreportqty");
            // The cap applies only when the row's report-quantity control flag is set; for
            // example, a report quantity of 12 against a maximum of 10 fails, while 10 passes.
            if(isconreportqty&&rptmaxqty.compareTo(rptqty) < 0){
                this.addErrorMessage(extendedDataEntity,
                        String.format(
                                ResManager.loadKDString(
                                        "第%s行分录的“下推汇报数量”须小于等于“汇报上限数量”。",
                                        "XMftOrderSubmitOnAddVaOp_4", "mmc-pom-opplugin", new Object[0]),
                                i+1));
            }
        }
    }

}
