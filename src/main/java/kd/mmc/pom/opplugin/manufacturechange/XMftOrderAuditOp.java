/*
 * Audits a manufacturing-order change bill and writes each entry row's change back to its source
 * manufacturing order (pom_mftorder). Before the transaction, the selected bill ids and book dates
 * are stored as operate-option variables. Inside the transaction, each row is dispatched by change
 * type: type A appends a new entry to the source order, and type B overwrites an existing source
 * entry, then regenerates that order's component list and process plan. After the transaction,
 * those variables are read back to rewire parent ids, build BOTP links, write change logs, save
 * both sides, and start the remote auto-audit and material-calculation event. billEntityIds and
 * billIds are filled during the transaction and read only at its end.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.MftorderChangeLogUtils;
import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.botp.BotpLink;
import kd.bd.mpdm.common.botp.BotpLinkRow;
import kd.bd.mpdm.common.botp.SimpleBotpLinkFixUtils;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.opplugin.manuftech.validator.OrderChgPickControlValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mmc.pom.common.mftorder.consts.ManuBillConsts;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生产订单变更单审核：将变更内容回写到源生产订单
 */
public class XMftOrderAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(XMftOrderAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The extra keys are loaded onto the data entities that the transaction hooks receive. pid
        // and treeentryentity_lk are read in endOperationTransaction, and creator and createtime
        // become the source order's modifier and modifytime.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("pid");
        e.getFieldKeys().add("treeentryentity_lk");
        // 变更原因
        e.getFieldKeys().add("reason");
        // 单据日期
        e.getFieldKeys().add("billdate");
        // 制单人
        e.getFieldKeys().add("creator");
        // 类型
        e.getFieldKeys().add("transactiontype");
        // 建单日期
        e.getFieldKeys().add("createtime");
        // 单据体行号
        e.getFieldKeys().add("treeentryentity.seq");
        // 变更配置中的分录字段
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("pom_xmftorder", "treeentryentity");
        // Every entry field in the change configuration is loaded, so the copies in
        // updateStockEntry and generateEntry read populated values rather than unloaded ones.
        for (String fieldName : fieldNames) {
            e.getFieldKeys().add(fieldName);
        }
    }

    /**
     * Holds the ids, as strings, of the source entries rewritten by changeBillForChange; it is
     * sent as orderentryids to the auditCalMaterial event at the end.
     */
    Set<String> billEntityIds = new HashSet<String>(20);
    /**
     * Holds source order ids; an id is added before the source entry id is checked, so a type B
     * row that has an order id but no entry id still counts here.
     */
    Set<String> billIds = new HashSet<String>(20);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // All three validators are registered for this operation, in this order.
        e.addValidator(new XMftOrderSubmitOnAddVaOp());
        e.addValidator(new XMftOrderAuditValOp());
        e.addValidator(new OrderChgPickControlValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // Only rows passed in as selected are recorded; endOperationTransaction filters its data
        // entities by these ids.
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        List<Long> selectedRowIds = selectedRows.stream().map(k -> k.getDataEntity().getLong("id")).collect(Collectors.toList());
        // The ids are joined into one string, for example 101 and 102 become "101,102", because
        // the option variable carries text and is split back by endOperationTransaction.
        String selectedStr = selectedRowIds.stream().map(String::valueOf)
                .collect(Collectors.joining(","));
        operateOption.setVariableValue("selectedRowIds", selectedStr);
        // 在事务操作前获取变更单分录及源单的日期
        Map<Long, Date> bookdates = OrderBookDateService.queryXbillEntryAndSrcBookDate(selectedRows, "pom_mftorder");
        // The book dates are captured before any write-back changes the orders, then serialized to
        // JSON so updateChangeLog can receive the pre-change values later.
        operateOption.setVariableValue("bookdates", SerializationUtils.toJsonString(bookdates));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Only the audit key triggers write-back; any other operation key bound to this plugin
        // passes through untouched.
        if ("audit".equals(operationKey)) {
            DynamicObject[] xBills = e.getDataEntities();
            for (int i = 0; i < xBills.length; i++) {
                DynamicObject xBill = xBills[i];
                DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("treeentryentity");
                for (int j = 0; j < xBillEntry.size(); j++) {
                    DynamicObject xBillEntryRow = xBillEntry.get(j);
                    // Rows are handled in entry order, and each call loads and saves its own copy
                    // of the source order, so a later row for the same order sees the earlier
                    // row's saved changes.
                    changeManuBillAfterAudit(xBillEntryRow, xBill);
                }

            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        List<Long> selectedRowIds = new ArrayList<>(16);
        // If the variable is absent, the list stays empty, selectedEntity ends up empty, and no
        // linking, logging or auto-audit happens.
        if (operateOption.containsVariable("selectedRowIds")) {
            String selectedRowIdStr = operateOption.getVariableValue("selectedRowIds");
            selectedRowIds = Arrays.stream(selectedRowIdStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        }
        Map<Long, Date> bookDates = new HashMap<>(16);
        if (operateOption.containsVariable("bookdates")) {
            String bookDateStr = operateOption.getVariableValue("bookdates");
            // The raw map from the JSON round trip is handed unchanged to updateChangeLog.
            bookDates = SerializationUtils.fromJsonString(bookDateStr, HashMap.class);

        }

        // The link runs from change-bill entries (target side) to manufacturing-order entries
        // (source side).
        BotpLink botpLink = new BotpLink("pom_xmftorder", "treeentryentity", "pom_mftorder",
                "treeentryentity");
        List<BotpLinkRow> botpLinks = new ArrayList<>(selectedRowIds.size());
        // The list is attached to the link while still empty; the rows added in the loop below go
        // into this same list.
        botpLink.setEntryLinkRows(botpLinks);
        // A copy is needed because selectedRowIds is reassigned above, and a lambda may only
        // capture an effectively final variable.
        List<Long> selectedRowIdsFinal = new ArrayList<>(selectedRowIds);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> selectedEntity = Arrays.stream(dataEntities).filter(k -> selectedRowIdsFinal.contains(k.getLong("id"))).collect(Collectors.toList());
        // Source ids come from every data entity, not only the selected ones, and rows with an
        // empty srcbillid are dropped. Loading happens after the transaction, so the orders
        // include entries appended during audit.
        List<Long> srcOrderId = Arrays.stream(dataEntities).flatMap(k -> k.getDynamicObjectCollection("treeentryentity").stream())
                .filter(k -> StringUtils.isNotEmpty(k.getString("srcbillid")))
                .map(k -> k.getLong("srcbillid")).collect(Collectors.toList());
        DynamicObject[] srcBillObjs = BusinessDataServiceHelper.load(srcOrderId.toArray(), MetadataServiceHelper.getDataEntityType("pom_mftorder"));
        // Keys are Long ids so the lookup by getLong("srcbillid") below finds them; a null load
        // result gives an empty map, and every row is then skipped.
        Map<Object, DynamicObject> srcBills = (srcBillObjs == null) ? new HashMap<>(2) : Arrays.stream(srcBillObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<Long> autoAuditStock_OrderEntryId = new ArrayList<>(selectedEntity.size());
        List<Long> autoAuditSfc_OrderEntryId = new ArrayList<>(selectedEntity.size());
        List<String> billnos = new ArrayList<>(selectedEntity.size());
        for (DynamicObject xBill : selectedEntity) {

            billnos.add(xBill.getString("billno"));
            DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < xBillEntry.size(); j++) {
                DynamicObject xBillEntryRow = xBillEntry.get(j);
                Long srcId = xBillEntryRow.getLong("srcbillid");
                DynamicObject srcBill = srcBills.get(srcId);
                // A row whose source order was not loaded gets no entry id, seq, link or
                // auto-audit.
                if (srcBill == null) {
                    continue;
                }

                // srcbillentryseq is 1-based, so seq 3 reads index 2; for type A rows it was set
                // to newseq by changeBillForNew. The lookup assumes entries are held in seq order.
                int srcBillEntrySeq = xBillEntryRow.getInt("srcbillentryseq");
                DynamicObject srcBillEntry = srcBill.getDynamicObjectCollection("treeentryentity")
                        .get(srcBillEntrySeq - 1);

                // 将变更单中的上级行换算为源单分录ID
                Long pid = (Long) xBillEntryRow.get("pid");
                // A pid of 0 marks a top-level row. getNewPID turns the parent's change-bill row
                // id into that parent's source entry id; when it returns 0, the source pid is left
                // as it was.
                if (pid.compareTo(0L) > 0) {
                    Long newPID = getNewPID(xBillEntry, pid);
                    if (newPID.compareTo(0L) > 0) {
                        srcBillEntry.set("pid", newPID);
                    }
                }

                // Recording the source entry id here lets getNewPID resolve the parent for child
                // rows that come later in this loop.
                xBillEntryRow.set("srcbillentryid", srcBillEntry.getPkValue());
                xBillEntryRow.set("seq", srcBillEntrySeq);

                DynamicObjectCollection linkRows = xBillEntryRow.getDynamicObjectCollection("treeentryentity_lk");
                // Rows that already carry link records stop here, so only unlinked rows get book
                // dates, new link rows and auto-audit.
                if (!linkRows.isEmpty()) {
                    continue;
                }

                // 新增的非C类产品行，从上级行带出始末日期
                String productType = xBillEntryRow.getString("producttype");
                String changetype = xBillEntryRow.getString("changetype");
                // The parent is found by matching the new entry's source pid against source entry
                // ids. Its book dates are copied truncated by getShortDate, and a null stays null;
                // if no entry matches, the dates stay as they are.
                if (!"C".equals(productType) && "A".equals(changetype)) {
                    long srcEntryPid = srcBillEntry.getLong("pid");
                    DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject srcEntry : srcEntrys) {
                        long srcEntryIdTemp = srcEntry.getLong("id");
                        if (srcEntryPid == srcEntryIdTemp) {
                            Date beginbookdate = srcEntry.getDate("beginbookdate");
                            srcBillEntry.set("beginbookdate", beginbookdate != null ? DateUtils.getShortDate(beginbookdate) : null);
                            Date closebookdate = srcEntry.getDate("closebookdate");
                            srcBillEntry.set("closebookdate", closebookdate != null ? DateUtils.getShortDate(closebookdate) : null);
                            break;
                        }
                    }
                }

                // 创建单据关联关系
                BotpLinkRow botpLinkRow = new BotpLinkRow();
                // The link seq is the row's 1-based position in the change bill (j + 1), not the
                // source seq.
                botpLinkRow.setSeq(j + 1);
                botpLinkRow.setTbillId(xBill.getLong("id"));
                botpLinkRow.setTid(xBillEntryRow.getLong("id"));
                botpLinkRow.setSbillId(srcBill.getLong("id"));
                botpLinkRow.setSid(srcBillEntry.getLong("id"));
                botpLinks.add(botpLinkRow);

                DynamicObject transtype = srcBill.getDynamicObject("transactiontype");
                // Both flags come from the source order's transaction type, and each enabled flag
                // queues this source entry id for the matching remote auto-audit.
                boolean isAuditStock = transtype.getBoolean("isauditstock");
                boolean isAuditTechnis = transtype.getBoolean("isaudittechnis");
                // 自动审核相关
                if (isAuditStock) {
                    autoAuditStock_OrderEntryId.add(srcBillEntry.getLong("id"));
                }
                if (isAuditTechnis) {
                    autoAuditSfc_OrderEntryId.add(srcBillEntry.getLong("id"));
                }
            }
            // 生成生产订单变更日志
            MftorderChangeLogUtils.updateChangeLog(xBill, bookDates, "pom_xmftorderlog", "pom_mftorder");
        }
        // 正式单据保存
        SaveServiceHelper.update(selectedEntity.toArray(new DynamicObject[1]));
        if (srcBillObjs != null) {
            SaveServiceHelper.update(srcBillObjs);
        }
        // 生成生产订单关联关系
        SimpleBotpLinkFixUtils.fixBotpLink(Collections.singletonList(botpLink), true);
        // The distributed call is made only when at least one source entry asked for auto-audit of
        // stock or process.
        if (autoAuditSfc_OrderEntryId.size() > 0 || autoAuditStock_OrderEntryId.size() > 0) {
            CommonParam commonParam = new CommonParam();
            commonParam.put("autoAuditSfc_OrderEntryId", autoAuditSfc_OrderEntryId);
            commonParam.put("autoAuditStock_OrderEntryId", autoAuditStock_OrderEntryId);
            String xBillEntityName = billEntityType.getName();
            List<Long> xBillIds = selectedEntity.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
            // bizId lists every selected bill as name#id, so entity N with ids 5 and 7 gives
            // "N#5,N#7".
            StringBuilder bizIdBuilder = new StringBuilder();
            for (Long id : xBillIds) {
                if (bizIdBuilder.length() > 0) {
                    bizIdBuilder.append(",");
                }
                bizIdBuilder.append(xBillEntityName).append("#").append(id);
            }

            // The named service receives the bill numbers, the two entry-id lists in commonParam,
            // and the bizId string.
            KDTXUtils.executeEC("pom_xmftorder",
                    "autoAudit", "mmc", "pom", "scm",
                    "kd.mmc.pom.mservice.dtx.XOrderAutoAuditServiceImpl", xBillEntityName, billnos, commonParam, bizIdBuilder.toString(), true);

        }
        // 为空不调用
        if (!billEntityIds.isEmpty() && !billIds.isEmpty()) {
            // Both id sets are serialized by fastjson into JSON arrays, and the remaining flags
            // are fixed string values sent with every audit.
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", billEntityIds);
            calparam.put("orderids", billIds);
            calparam.put("operate", "audit");
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", "1");
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            calparam.put("appId", "pom");
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", JSON.toJSONString(calparam));
        }

    }

    /**
     * 根据变更生产订单的PID，查询源生产订单的ID
     */
    private Long getNewPID(DynamicObjectCollection xBillEntry, Long xPID) {
        // Scans rows linearly and skips those without a source entry id. For example, if the
        // parent pid is 900 and row 900 has srcbillentryid "1234", the result is 1234; if nothing
        // matches, the result is 0.
        for (DynamicObject xBillEntryRow : xBillEntry) {
            String srcEntryID = (String) xBillEntryRow.get("srcbillentryid");
            if (StringUtils.isEmpty(srcEntryID)) {
                continue;
            }
            Long pkValue = (Long) xBillEntryRow.getPkValue();
            if (pkValue.equals(xPID)) {
                return Long.valueOf(srcEntryID);
            }
        }
        return 0L;
    }

    /**
     * 审核后按变更类型回写源生产订单
     */
    private void changeManuBillAfterAudit(DynamicObject xBillEntryRow, DynamicObject xBill) {
        // A means a new row and B means a changed row; any other value, including null, leaves the
        // source order untouched.
        String changeType = xBillEntryRow.getString("changetype");
        if (StringUtils.equals("A", changeType)) {
            changeBillForNew(xBillEntryRow, xBill);
        } else if (StringUtils.equals("B", changeType)) {
            changeBillForChange(xBillEntryRow, xBill);
        }
    }

    /**
     * 变更源单据数据
     */
    private void changeBillForChange(DynamicObject xBillEntryRow, DynamicObject xBill) {

        // Without a source order id nothing is recorded; without a source entry id only the order
        // id is recorded.
        String srcBillPK = xBillEntryRow.getString("srcbillid");
        if (StringUtils.isEmpty(srcBillPK)) {
            return;
        }
        billIds.add(xBillEntryRow.getString("srcbillid"));
        String srcBillEntryPK = xBillEntryRow.get("srcbillentryid") == null ? null : xBillEntryRow.getString("srcbillentryid");
        if (StringUtils.isEmpty(srcBillEntryPK)) {
            return;
        }
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillPK), "pom_mftorder");
        //工序计划检验
        List<String> checkMessages = (List<String>) DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                "checkMftOrderTechnicsBill", new Object[]{srcBill});

        if (!checkMessages.isEmpty()) {
            StringBuilder builder = new StringBuilder(200);
            builder.append(ResManager.loadKDString("工序计划校验失败：", "XMftOrderAuditOp_9", "mmc-pom-opplugin", new Object[0])).append("\n");
            for (int i = 0; i < checkMessages.size(); i++) {
                builder.append(checkMessages.get(i)).append("\n");
            }
            throw new KDBizException(new ErrorCode("changeBillForChange", builder.toString()), new Object[0]);
        }
        DynamicObjectCollection srcEntry = srcBill.getDynamicObjectCollection("treeentryentity");
        // The modifier and time come from the change bill's creator and creation time, not from
        // the current user and clock.
        srcBill.set("modifier", xBill.get("creator"));
        srcBill.set("modifytime", xBill.get("createtime"));
        List<Map<String, Map<String, Object>>> invokeScheduleSortList = new ArrayList<Map<String, Map<String, Object>>>(10);
        for (int i = 0; i < srcEntry.size(); i++) {
            DynamicObject srcBillEntryRow = srcEntry.get(i);
            // Only the entry whose key, as a string, equals the recorded source entry id is
            // rewritten; the other entries stay as they were.
            if (!StringUtils.equals(srcBillEntryRow.getPkValue().toString(), srcBillEntryPK)) {
                continue;
            }
            // Fields are copied first, so updateCoproduct scales by the new quantity and plan
            // times, and the task-status check then runs on the updated row.
            updateStockEntry(srcBillEntryRow, xBillEntryRow, xBill);

            // 处理副产品，如果变更的行是主产品，需要级联修改对应的副产品计划开完工信息和数量
            String producttype = (String) srcBillEntryRow.get("producttype");
            if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                updateCoproduct(srcBillEntryRow, srcEntry);
            }

            // 任务状态需要在源单据上面更新
            updateTaskstatus(xBillEntryRow, xBill, srcBillEntryRow, invokeScheduleSortList);
            billEntityIds.add(srcBillEntryRow.getPkValue().toString());
        }
        // 保存源单据
        SaveServiceHelper.update(srcBill);

        try {
            // 变更后重新生成组件清单
            logger.info("开始调用mpdm生成组件清单服务 ");
            // Failures are logged and rethrown, so an error in either downstream service rolls
            // back the audit.
            MPDMMftGenStocksUtils.genStocksNew(srcBill, "save", "pom_mftstock");
            logger.info("调用mpdm生成组件清单服务 ");
        } catch (Exception ex) {
            logger.info("调用服务出现异常" + ex.getMessage(), ex);
            throw ex;
        }
        try {
            // 变更后更新工序计划
            logger.info("开始调用sfc更新工序计划服务 ");
            DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                    "createMftOrderTechnicsBill", new Object[]{new DynamicObject[]{srcBill}, "audit"});
            logger.info("调用sfc更新工序计划结束 ");
        } catch (Exception ex) {
            logger.info("调用服务出现异常" + ex.getMessage(), ex);
            throw ex;
        }
    }


    /**
     * 更新任务状态
     *
     * @param xBillEntryRow
     * @param xBill
     * @param srcBillEntryRow
     * @param invokeScheduleSortList
     */
    private void updateTaskstatus(DynamicObject xBillEntryRow, DynamicObject xBill,
                                  DynamicObject srcBillEntryRow, List<Map<String, Map<String, Object>>> invokeScheduleSortList) {
        //设置默认值0
        int precision = 0;
        // roundingMode holds the legacy BigDecimal rounding constant for setScale(int, int).
        int roundingMode = BigDecimal.ROUND_HALF_UP;
        DynamicObject unit = xBillEntryRow.getDynamicObject("unit");
        // If the row has no unit, or the unit has no precision, task status and completion time
        // are left unchanged.
        if (null != unit && null != unit.get("precision")) {
            precision = unit.getInt("precision");
            String precisionaccount = unit.getString("precisionaccount");
            switch (precisionaccount) {
                case "1":
                    roundingMode = BigDecimal.ROUND_HALF_UP;//四舍五入
                    break;
                case "2":
                    roundingMode = BigDecimal.ROUND_DOWN;//向下取整
                    break;
                case "3":
                    roundingMode = BigDecimal.ROUND_UP;//向上取整
                    break;
                default:
                    roundingMode = BigDecimal.ROUND_HALF_UP;
            }
            Object quainwaQty = srcBillEntryRow.get("quainwaqty");//合格入库数量
            Object unQuainwaQty = srcBillEntryRow.get("unquainwaqty");//不合格入库数量
            Object waitcheckQty = srcBillEntryRow.get("waitcheckqty");//待检数量
            Object scrinwaqtyQty = srcBillEntryRow.get("scrinwaqty");//报废数量
            Object inwarminQty = xBillEntryRow.get("inwarmin");//入库上限

            // All five quantities are rounded to the unit's precision before being compared; with
            // precision 2 and HALF_UP, 9.995 becomes 10.00.
            BigDecimal quainwaQtyDecimal = ((BigDecimal) quainwaQty).setScale(precision, roundingMode);
            BigDecimal unQuainwaQtyDecimal = ((BigDecimal) unQuainwaQty).setScale(precision, roundingMode);
            BigDecimal waitcheckQtyBigDecimal = ((BigDecimal) waitcheckQty).setScale(precision, roundingMode);
            BigDecimal scrinwaqtyQtyBigDecimal = ((BigDecimal) scrinwaqtyQty).setScale(precision, roundingMode);
            BigDecimal inwarminQtyDecimal = ((BigDecimal) inwarminQty).setScale(precision, roundingMode);

            BigDecimal sumInwaQty = quainwaQtyDecimal.add(unQuainwaQtyDecimal)
                    .add(waitcheckQtyBigDecimal).add(scrinwaqtyQtyBigDecimal);

            //四个数量之和大于等于入库上限时关闭任务，否则已有入库时改为进行中
            int compareResult = inwarminQtyDecimal.compareTo(sumInwaQty);
            if (compareResult <= 0) {
                //实际完工时间取最近审核的入库单的审核日期
                Object srcBillEntryPkValue = srcBillEntryRow.getPkValue();
                if (null != srcBillEntryPkValue) {
                    DataSet prblentryDataSet = null;
                    DataSet topDataSet = null;
                    DataSet dataSet = null;
                    try {
                        // Only audited inbound bills (billstatus C) whose entries point at this
                        // order entry are read, newest audit date first, so top(1) yields the
                        // latest one.
                        QFilter prblentryFilter = new QFilter("billentry.manuentryid", "=", srcBillEntryPkValue);
                        prblentryFilter.and(new QFilter("billstatus", "=", "C"));

                        String prblentryFieldsStr = "auditdate";
                        prblentryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_mftmanuinbill",
                                prblentryFieldsStr, prblentryFilter.toArray(), "auditdate desc");
                        // If no such inbound bill exists, the row is neither closed nor given a
                        // completion time, even when the limit is reached.
                        if (prblentryDataSet.hasNext()) {
                            topDataSet = prblentryDataSet.top(1);
                            dataSet = topDataSet.copy();
                            Date date = new Date();
                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                date = row.getDate("auditdate");
                            }
                            srcBillEntryRow.set("endworktime", date);

                            //按入库的关闭规则关闭任务
                            srcBillEntryRow.set("taskstatus", "C");
                        }
                    } catch (Exception e) {
                        logger.info(srcBillEntryPkValue + ":set endworktime error");
                    } finally {
                        // All three datasets are closed whether or not the query succeeded.
                        if (null != prblentryDataSet) {
                            prblentryDataSet.close();
                        }
                        if (null != topDataSet) {
                            topDataSet.close();
                        }
                        if (null != dataSet) {
                            dataSet.close();
                        }

                    }

                }

            } else if (sumInwaQty.compareTo(BigDecimal.ZERO) > 0) {
                srcBillEntryRow.set("taskstatus", "D");
                //若由已关闭变成已开工，实际完工时间清空
                srcBillEntryRow.set("endworktime", null);
            }
        }


    }

    /**
     * 更新源单分录数据
     */
    private void updateStockEntry(DynamicObject srcBillEntryRow, DynamicObject xBillEntryRow, DynamicObject xBill) {
        // 将变更的单据体字段批量赋到正式表
        String[] xFields = ManuBillConsts.getEntryFields("b");
        // The "b" field list from ManuBillConsts is copied from the change row onto the source row
        // before the unreported quantity is recomputed from the new quantity.
        for (int i = 0; i < xFields.length; i++) {
            srcBillEntryRow.set(xFields[i], xBillEntryRow.get(xFields[i]));
        }
        BigDecimal qty = srcBillEntryRow.getBigDecimal("qty");
        BigDecimal reportQty = (srcBillEntryRow.get("reportqty") == null) ? BigDecimal.ZERO
                : srcBillEntryRow.getBigDecimal("reportqty");
        BigDecimal repairQty = (srcBillEntryRow.get("repairqty") == null) ? BigDecimal.ZERO
                : srcBillEntryRow.getBigDecimal("repairqty");

        // Unreported equals qty minus reported plus repaired, with null treated as 0. For example,
        // 100 − 80 + 5 = 25, while 50 − 60 + 0 = −10 is raised to 0.
        BigDecimal unReportQty = qty.subtract(reportQty).add(repairQty);
        // 未上报数量不小于0
        unReportQty = unReportQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unReportQty;
        srcBillEntryRow.set("unreportqty", unReportQty);
    }

    /**
     * 变更源单据创建新分录
     */
    private void changeBillForNew(DynamicObject xBillEntry, DynamicObject xBill) {
        String srcBillID = xBillEntry.getString("srcbillid");
        if (StringUtils.isEmpty(srcBillID)) {
            return;
        }
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillID), "pom_mftorder");
        DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection("treeentryentity");
        // With no existing entry there is no row to clone, so the new row is silently not added.
        if (srcBillEntry.isEmpty()) {
            return;
        }
        // 以源单首行为模板克隆新分录
        DynamicObject clonedEntryRow = (DynamicObject) OrmUtils.clone((IDataEntityBase) srcBillEntry.get(0), false,
                true);
        // newseq is written back as srcbillentryseq only after a successful save, and
        // endOperationTransaction uses it to find this row by index newseq − 1.
        int newseq = MftorderChangeLogUtils.getOrderSeq(srcBillEntry);
        logger.info("changeBillForNew-----newseq--" + newseq);
        DynamicObject newSrcBillEntryRow = generateEntry(clonedEntryRow, xBillEntry, newseq, xBill);
        String producttype = newSrcBillEntryRow.getString("producttype");

        // 新增主产品时设置计划确认相关属性
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            // A new main product is marked plan-confirmed at the current time, and its book dates
            // are cleared; other product types keep the copied dates until endOperationTransaction
            // fills them from their parent.
            newSrcBillEntryRow.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
            newSrcBillEntryRow.set("plansuretime", new Date());
            newSrcBillEntryRow.set("beginbookdate", null);
            newSrcBillEntryRow.set("closebookdate", null);
        }

        newSrcBillEntryRow.set("planqty", xBillEntry.get("qty"));
        newSrcBillEntryRow.set("planbaseqty", xBillEntry.get("baseqty"));

        newSrcBillEntryRow.set("lot", xBillEntry.get("lot"));
        newSrcBillEntryRow.set("qualityorg", xBillEntry.get("qualityorg"));
        newSrcBillEntryRow.set("manftechstatus", "F");
        srcBillEntry.add(newSrcBillEntryRow);

        // 尝试保存，成功则更新srcbillentryseq字段
        try {
            OperateOption op = OperateOption.create();
            // 标记调用生产订单保存服务的来源为变更单审核，供保存插件识别
            op.setVariableValue("isInvokeByXorderAudit", "true");
            // The order's full save operation runs with its own plugins, unlike the plain update
            // used for type B rows.
            OperationResult saveOperate = SaveServiceHelper.saveOperate("pom_mftorder", new DynamicObject[]{srcBill}, op);
            if (!saveOperate.isSuccess()) {
                // The error and validation messages are joined with no separator; the resulting
                // exception is caught just below and wrapped again.
                List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
                StringBuilder builder = new StringBuilder(200);
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    builder.append(iOperateInfo.getMessage());
                }
                throw new KDBizException(builder.toString());
            }
        } catch (Exception e1) {
            logger.info("调用生产工单保存方法失败:", e1);
            String info = e1.getMessage();
            if (StringUtils.isNotBlank(info)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("调用生产工单保存的方法失败：%s", "XMftOrderAuditOp_4", "mmc-pom-opplugin", new Object[0]), info));
            }
            throw new KDBizException(String.format(
                    ResManager.loadKDString("调用生产工单保存方法失败：%1$s", "XMftOrderAuditOp_6", "mmc-pom-opplugin", new Object[0]),
                    (null == e1.getCause() ? ResManager.loadKDString("请查看日志信息。", "XMftOrderAuditOp_7", "mmc-pom-opplugin", new Object[0])
                            : e1.getCause().getMessage())));

        }
        // This is reached only when the save succeeded.
        xBillEntry.set("srcbillentryseq", newseq);

    }

    /**
     * 将变更配置中的分录字段复制到新分录，并设置行号
     */
    private DynamicObject generateEntry(DynamicObject newEntry, DynamicObject xBillEntry, int seq,
                                        DynamicObject xBill) {
        // The field set comes from the pom_mftorder configuration, while onPreparePropertys loads
        // the pom_xmftorder set; fields missing from the loaded change row copy as unloaded
        // values.
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("pom_mftorder", "treeentryentity");
        for (String fieldName : fieldNames) {
            newEntry.set(fieldName, xBillEntry.get(fieldName));
        }
        // The same object passed in is updated and returned, with the seq overriding any seq value
        // copied above.
        newEntry.set("seq", seq);
        return newEntry;
    }

    /**
     * 一些副产品关联数量
     *
     * @param srcEntryRow
     * @param srcEntry
     */
    private void updateCoproduct(DynamicObject srcEntryRow, DynamicObjectCollection srcEntry) {
        // 目前副产品的计划开完工时间、计划开完工日期就是与主产品一致的
        for (DynamicObject dyRow : srcEntry) {
            String producttype = dyRow.getString("producttype");
            // Main products are skipped; only rows whose pid equals the changed main row's key are
            // treated as its co-products.
            if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype))
                continue;
            Object fid = srcEntryRow.getPkValue();
            Object pid = dyRow.get("pid");
            if (fid.equals(pid)) {
                BigDecimal mainqty = (BigDecimal) srcEntryRow.get("qty");
                DynamicObject bom = (DynamicObject) srcEntryRow.get("bomid");
                if (bom != null) {//先要看下是否有BOM
                    DynamicObject copmaterial = (DynamicObject) dyRow.get("material");
                    QFilter qFilter = new QFilter("id", "=", bom.getLong("id"));
                    qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                    // The co-product quantity per unit is looked up in the main row's BOM for this
                    // material; for 0.2 per unit and a main quantity of 500, the co-product
                    // quantity becomes 100. With no BOM or no matching BOM entry, the quantity
                    // stays unchanged.
                    DynamicObjectCollection coproduct = QueryServiceHelper.query("pdm_mftbom", "copentry.copentryqty", new QFilter[]{qFilter});
                    if (coproduct != null && !coproduct.isEmpty()) {
                        dyRow.set("qty", coproduct.get(0).getBigDecimal("copentry.copentryqty").multiply(mainqty));
                    }
                }

                // The plan start and end times are copied whether or not a BOM exists.
                dyRow.set("planbegintime", srcEntryRow.get("planbegintime"));
                dyRow.set("planendtime", srcEntryRow.get("planendtime"));
            }
        }
    }

}
