/*
 * Blocks auditing of a production order change bill when a changed row would drop its base
 * quantity below what has already been reported against its operations. getManuftechRptqty first
 * gathers, across every bill in the batch, the source order entry IDs of type B rows on bills
 * whose transaction type involves operations. It then loads the largest reported base quantity for
 * each of those entries. validate converts each row's changed quantity to the base unit and
 * compares it with that maximum, so the query runs once per batch rather than once per row.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMftOrderAuditValOp extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(XMftOrderAuditValOp.class);

    @Override
    public void validate() {
        // Only the audit operation is checked; any other operation key passes without a query.
        if ( "audit".equals(this.getOperateKey() ) ) {
            Map<Long, Map<String, Object>> manuftechMap = getManuftechRptqty();
            logger.info("XMftOrderAuditValOp-----manuftechMap--" +manuftechMap);
            // An empty map means no bill in the batch has a row with a reported operation quantity
            // to compare against, so nothing can fail.
            if(!manuftechMap.isEmpty()){
                for (int i = 0; i < this.dataEntities.length; i++) {
                    DynamicObject xMftorderchange = this.dataEntities[i].getDataEntity();
                    String billno=xMftorderchange.getString("billno");
                    DynamicObjectCollection xMftEntry = xMftorderchange.getDynamicObjectCollection("treeentryentity");
                    for (int seq = 0; seq < xMftEntry.size(); seq++) {
                        DynamicObject row = xMftEntry.get(seq);
                        DynamicObject baseunit = row.getDynamicObject("baseunit");
                        DynamicObject unit = row.getDynamicObject("unit");
                        DynamicObject material = row.getDynamicObject("material");
                        DynamicObject masterid = material.getDynamicObject("masterid");
                        Object srcentryid = row.get("srcbillentryid");
                        // Rows without a source entry ID cannot be matched to the map and are
                        // skipped.
                        if (!Objects.isNull(srcentryid) && srcentryid.toString().length() > 0) {
                            Long srcbillentryid = Long.parseLong(srcentryid.toString());
                            BigDecimal qty = row.getBigDecimal("qty");
                            // The changed quantity is converted from the row unit to the base unit
                            // of the material's master record, so it is compared in the same unit
                            // as the reported base quantity.
                            java.math.BigDecimal baseqty = BillUnitAndQtytHelper.getDesQtyConv(masterid, unit, qty, baseunit);
                            // Rows of every change type are looked up here, but the map only holds
                            // entries collected from type B rows.
                            if(manuftechMap.containsKey(srcbillentryid)){
                                Map<String, Object> map = manuftechMap.get(srcbillentryid);
                                BigDecimal oprtotalreportbaseqty = (BigDecimal) map.get("oprtotalreportbaseqty");
                                // For example, a changed base quantity of 40 against a reported
                                // maximum of 50 fails, while 50 against 50 passes.
                                if (baseqty.compareTo(oprtotalreportbaseqty) < 0) {
                                    Object name = map.get("name");
                                    Object number = map.get("number");
                                    this.addErrorMessage(dataEntities[i], String
                                            .format(ResManager.loadKDString("生产工单变更单“%1$s”第“%2$s”行，变更后基本数量小于“%3$s（%4$s）”的已普通汇报基本数量，审核不成功。",
                                                            "XMftOrderAuditValOp_1", "mmc-pom-opplugin", new Object[0]),
                                                    billno, seq + 1,number,name));
                                    // One message per bill: its remaining rows are skipped and
                                    // the next bill of the batch is still checked.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @description 获取工单分录对应工序的最大汇报基本数量
     */
    private Map<Long, Map<String, Object>> getManuftechRptqty() {

        // Keyed by order entry ID; each value holds the operation number, name and the largest
        // reported base quantity found for that entry.
        Map<Long, Map<String, Object>> manuftechMap = new HashMap<>(16);
        Set<Long> orderEntrySet = new HashSet<>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject xMftorderchange = this.dataEntities[i].getDataEntity();
            DynamicObject transactiontype = xMftorderchange.getDynamicObject("transactiontype");
            // 交易类型是否涉及工序
            Boolean isProcedure = transactiontype.getBoolean("isprocedure");
            // Bills whose transaction type does not involve operations add no entries, so their
            // rows are never compared at audit.
            if (isProcedure) {
                // 获取数据实体的treeentryentity节点
                DynamicObjectCollection cols = xMftorderchange.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject row : cols) {
                    String changetype = row.getString("changetype");
                    //变更类型 为B，修改行
                    if ("B".equals(changetype)) {
                        // A missing source entry ID is added as 0 rather than skipped.
                        Long srcbillentryid = row.get("srcbillentryid") == null ? 0L : Long.parseLong(row.getString("srcbillentryid"));
                        orderEntrySet.add(srcbillentryid);
                    }
                }
            }
        }
        //按工单分录查询工序计划，每个分录取最大的工序汇报基本数量
        if (!orderEntrySet.isEmpty()) {
            String sql = "mftentryseq,oprentryentity.id,oprentryentity.oprtotalreportbaseqty,oprentryentity.oproperation.number,oprentryentity.oproperation.name,oprentryentity.oprtotalreportqty";
            // mftentryseq is compared with the collected order entry IDs and later used as the map
            // key.
            QFilter qf = new QFilter("mftentryseq", "in", orderEntrySet);
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("manuftech_query",
                    "sfc_manftech", sql,
                    qf.toArray(), "");
            try {
                for (Row row : queryDataSet) {
                    String number = row.getString("oprentryentity.oproperation.number");
                    String name =  row.getString("oprentryentity.oproperation.name");
                    Long mftentryseq = row.getLong("mftentryseq");
                    //工序汇报累积基本数量
                    BigDecimal oprtotalreportbaseqty = row.getBigDecimal("oprentryentity.oprtotalreportbaseqty");
                    // Operations with no reported base quantity are ignored, so an entry with only
                    // such operations never enters the map and its rows pass.
                    if(oprtotalreportbaseqty == null){
                        continue;
                    }
                    Map<String, Object> tempMap = manuftechMap.get(mftentryseq);
                    if(tempMap != null){
                        BigDecimal oprtotalqty = (BigDecimal) tempMap.get("oprtotalreportbaseqty");
                        // Keeps the larger value together with its own operation number and name;
                        // for reports of 5, 8 and 3 the entry ends at 8. On a tie, the later row's
                        // name and number replace the earlier ones.
                        if(oprtotalqty.compareTo(oprtotalreportbaseqty) > 0){
                            oprtotalreportbaseqty = oprtotalqty;
                            name = (String)tempMap.get("name");
                            number = (String)tempMap.get("number");
                        }
                    }else{
                        tempMap = new HashMap<>(16);
                    }
                    tempMap.put("name",name);
                    tempMap.put("number",number);
                    tempMap.put("oprtotalreportbaseqty",oprtotalreportbaseqty);
                    manuftechMap.put(mftentryseq,tempMap);
                }
            } finally {
                // The data set is closed even if reading a row throws.
                if (null != queryDataSet) {
                    queryDataSet.close();
                }
            }
        }
        return manuftechMap;
    }

}
