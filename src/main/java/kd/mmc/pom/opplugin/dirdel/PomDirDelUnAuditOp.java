/*
 * Reverses a direct-transfer bill by unauditing and then deleting the downstream documents that
 * its allo_entry rows point to: picking orders (im_mdc_mftproorder), completion receipts
 * (im_mdc_mftmanuinbill) and purchase receipts (im_purinbill). beforeExecuteOperationTransaction
 * first calls dealHishoryData to fill in missing downstream links. It then unaudits picking
 * orders, completion receipts and purchase receipts in that order, and deletes them in the same
 * order. Whenever any downstream document of a bill fails, that bill's remaining documents are
 * taken out of the delete queue. Documents that were already unaudited but not deleted are
 * resubmitted and re-audited by rollBackData. Finally the link fields and status of each bill are
 * written back and saved, and any collected error text is thrown. All steps share the
 * operateOption field and a set of id maps that the helper methods change in place.
 */
package kd.mmc.pom.opplugin.dirdel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 直接转移生成的单据反审核的操作插件
 *
 */
public class PomDirDelUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 执行下游单据操作时使用的操作选项
     */
    private OperateOption operateOption = SplitAndRestructHelper.getOperateOption();

    private static final Log logger = LogFactory.getLog(PomDirDelUnAuditOp.class);

    /**
     * 反审核并删除直送交接单生成的领料单、完工入库单、采购入库单，
     * 失败时将已反审核的单据重新提交审核，并回写直送交接单的分录和状态
     *
     * @param args
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        //历史数据的处理
        dealHishoryData(args);
        // Error text from every failed unaudit or delete is collected here. It is thrown only at
        // the very end, after the bills have already been saved with their new links and statuses.
        StringBuilder errorMsg = new StringBuilder();
        // 反审核指定的单据
        DynamicObject[] dataEntities = args.getDataEntities();
        // With no entities nothing is queried or saved, errorMsg stays empty, and no exception is
        // thrown.
        if (dataEntities != null && dataEntities.length > 0) {
            int capacity = dataEntities.length;
            // Maps the id of each downstream document, of any of the three kinds, to the bill
            // number of the direct-transfer bill that produced it. It is used for the bill number
            // in error messages and in failure log rows.
            Map<Object, String> targetBillIdAndBillNo = new HashMap<>(capacity);
            // Maps each allo_entry primary key to the primary key of its direct-transfer bill.
            // Together with the per-type maps, this lets any downstream id be traced back to its
            // bill: downstream id → entry → bill.
            Map<Object, Object> entryIdAndId = new HashMap<>(capacity);
            // 分别存放需要反审核的单据
            Map<Object, Object> needRemoveTargetEntryMap = new HashMap<>(capacity);
            // Each per-type map goes from a downstream id to its allo_entry key, and the key sets
            // are the batches passed to unaudit and delete. Removing a key from one of these maps
            // is how a document is withdrawn from all later steps.
            Map<Object, Object> needRemoveProIdEntryMap = new HashMap<>(capacity);
            Map<Object, Object> needRemoveManuinIdEntryMap = new HashMap<>(capacity);
            Map<Object, Object> needRemovePurIdEntryMap = new HashMap<>(capacity);
            // 需要删除的单据
            Set<Object> needDeleteProIds = new HashSet<>(capacity);
            Set<Object> needDeleteManuinIds = new HashSet<>(capacity);
            Set<Object> needDeletePurIds = new HashSet<>(capacity);
            // 删除成功的单据
            Set<Object> removeSuccessedProIds = new HashSet<>(capacity);
            Set<Object> removeSuccessedManuinIds = new HashSet<>(capacity);
            Set<Object> removeSuccessedPurIds = new HashSet<>(capacity);
            // 存放返回错误信息的单据中第几行
            Map<Object, Integer> souEntryIdAndSeq = new HashMap<>(capacity);
            Map<Object, Integer> targetEntryIdAndSeq = new HashMap<>(capacity);
            // Row numbers for error messages, counted from 1. A picking order gets the row of the
            // tar_entry that its allo_targetid points to. The two receipt kinds get the row of the
            // sou_entry found through allo_sourceid.
            Map<Object, Integer> probillIdAndSeq = new HashMap<>(capacity);
            Map<Object, Integer> manuinbillIdAndSeq = new HashMap<>(capacity);
            Map<Object, Integer> purinbillIdAndSeq = new HashMap<>(capacity);
            // 需要回滚直接转移状态、历史记录信息的单据id
            Set<Object> needRollBackIds = new HashSet<>(capacity);
            // Keys of direct-transfer bills where a resubmit or re-audit during rollback failed.
            // These bills get directdeltstatus B at write-back.
            Set<Object> needRollBackFailIds = new HashSet<>(capacity);
            // 单据反审核成功了，但删除却失败了，需要回滚的单据（pkid）
            Set<Object> needRollBackProIds = new HashSet<>(capacity);
            Set<Object> needRollBackManuinIds = new HashSet<>(capacity);
            Set<Object> needRollBackPurIds = new HashSet<>(capacity);
            // 直送交接单id和下游单据id的对应关系
            Map<Object, Set<Object>> idAndProIds = new HashMap<>(capacity);
            Map<Object, Set<Object>> idAndManIds = new HashMap<>(capacity);
            Map<Object, Set<Object>> idAndPurIds = new HashMap<>(capacity);
            // Maps each allo_entry key to its row number, counted from 1. Used only for the
            // entryseq field of the failure log rows.
            Map<Object, Integer> alloEntryIdAndSeq = new HashMap<>(capacity);
            for (DynamicObject dataEntity : dataEntities) {
                String billNo = dataEntity.getString("billno");
                DynamicObjectCollection sou_entrys = dataEntity.getDynamicObjectCollection("sou_entry");
                // The row counters restart for every bill. The maps are shared across bills, but
                // they are keyed by entry primary key, so the entries stay distinct. Example: the
                // third sou_entry row of any bill maps to 3.
                int i = 1;
                for (DynamicObject sou_entry : sou_entrys) {
                    souEntryIdAndSeq.put(sou_entry.getPkValue(), i);
                    i++;
                }
                DynamicObjectCollection tar_entrys = dataEntity.getDynamicObjectCollection("tar_entry");
                int j = 1;
                for (DynamicObject tar_entry : tar_entrys) {
                    targetEntryIdAndSeq.put(tar_entry.getPkValue(), j);
                    j++;
                }
                DynamicObjectCollection allo_entries = dataEntity.getDynamicObjectCollection("allo_entry");
                Object pkValue = dataEntity.getPkValue();
                int seq = 1;
                for (DynamicObject allo_entry : allo_entries) {
                    Object allo_entryId = allo_entry.getPkValue();
                    alloEntryIdAndSeq.put(allo_entryId, seq);
                    seq++;
                    // 如果不为0，说明生成了下游单据，需要反审核删除
                    Object proorderid = allo_entry.get("proorderid");
                    // Every allocation row is recorded, including rows that link to no downstream
                    // document.
                    entryIdAndId.put(allo_entryId, pkValue);
                    // The field is cast to Long, so it must hold a non-null Long. A value of 0
                    // means this row produced no picking order.
                    if (Long.compare(0L, (Long) proorderid) != 0) {
                        idAndProIds.computeIfAbsent(pkValue, fun -> new HashSet<>()).add(proorderid);
                        needRemoveProIdEntryMap.put(proorderid, allo_entryId);
                        // The same allocation row can be the value for up to three downstream ids
                        // here, one of each kind. rollBackData uses this combined map to find the
                        // row of any failed id.
                        needRemoveTargetEntryMap.put(proorderid, allo_entryId);
                        targetBillIdAndBillNo.put(proorderid, billNo);
                        // If allo_targetid is not the key of a tar_entry row, this stores null.
                        // The message later shows the text "null" for the row number, which is
                        // then removed before the exception is thrown.
                        probillIdAndSeq.put(proorderid, targetEntryIdAndSeq.get(allo_entry.get("allo_targetid")));
                    }
                    Object manuinbillid = allo_entry.get("manuinbillid");
                    if (Long.compare(0L, (Long) manuinbillid) != 0) {
                        idAndManIds.computeIfAbsent(pkValue, fun -> new HashSet<>()).add(manuinbillid);
                        needRemoveManuinIdEntryMap.put(manuinbillid, allo_entryId);
                        needRemoveTargetEntryMap.put(manuinbillid, allo_entryId);
                        targetBillIdAndBillNo.put(manuinbillid, billNo);
                        // Unlike picking orders, completion receipts take their row number from
                        // the source entry row through allo_sourceid.
                        manuinbillIdAndSeq.put(manuinbillid, souEntryIdAndSeq.get(allo_entry.get("allo_sourceid")));
                    }
                    Object purinbillid = allo_entry.get("purinbillid");
                    if (Long.compare(0L, (Long) purinbillid) != 0) {
                        idAndPurIds.computeIfAbsent(pkValue, fun -> new HashSet<>()).add(purinbillid);
                        needRemovePurIdEntryMap.put(purinbillid, allo_entryId);
                        needRemoveTargetEntryMap.put(purinbillid, allo_entryId);
                        targetBillIdAndBillNo.put(purinbillid, billNo);
                        purinbillIdAndSeq.put(purinbillid, souEntryIdAndSeq.get(allo_entry.get("allo_sourceid")));
                    }
                }
            }
            //当前是否进行直接转移反审核
            operateOption.setVariableValue("dirdel", "true");
            String opname = ResManager.loadKDString("反审核", "PomDirDelUnAuditOp_1", "mmc-pom-opplugin", new Object[0]);
            String entryname = ResManager.loadKDString("收货方", "PomDirDelUnAuditOp_2", "mmc-pom-opplugin", new Object[0]);
            String deleteopname = ResManager.loadKDString("删除", "PomDirDelUnAuditOp_3", "mmc-pom-opplugin", new Object[0]);
            if (!needRemoveProIdEntryMap.isEmpty()) {
                // All picking orders are unaudited in one batch. getSuccessPkIds lists the ids
                // that passed, and the rest are treated as failures.
                OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_mftproorder", needRemoveProIdEntryMap.keySet().toArray(), operateOption);
                List<Object> successUnauditPkIds = operationResult.getSuccessPkIds();
                String billName = ResManager.loadKDString("生产领料单", "PomDirDelUnAuditOp_0", "mmc-pom-opplugin", new Object[0]);
                if (!operationResult.isSuccess()) {
                    addErrorMsg(billName, opname, entryname, targetBillIdAndBillNo, probillIdAndSeq, operationResult, errorMsg);
                }
                needDeleteProIds = new HashSet<>(successUnauditPkIds);
                // Failed ids are the requested ids minus the successful ones. Example: requested
                // {11, 12}, succeeded {11}, so failed = {12}.
                Set<Object> rollBackFailedProIds = new HashSet<>(needRemoveProIdEntryMap.keySet());
                rollBackFailedProIds.removeAll(successUnauditPkIds);
                // 将需要回滚的单据id整理到一起
                for (Object rollBackFailedProId : rollBackFailedProIds) {
                    Object entryId = needRemoveProIdEntryMap.get(rollBackFailedProId);
                    needRollBackIds.add(entryIdAndId.get(entryId));
                }
                // For each bill that needs rollback, its completion receipts are taken off the
                // unaudit list so they are never touched. Bills with no completion receipts are
                // treated as having purchase receipts instead, possibly none. The bill's picking
                // orders are taken off the delete list, and those that did unaudit are queued to
                // be re-audited. Example: bill 7 has picking orders {11, 12} and 12 failed, so 11
                // goes to needRollBackProIds.
                for (Object needRollBackId : needRollBackIds) {
                    Set<Object> sendIds = new HashSet<>();
                    if (idAndManIds.containsKey(needRollBackId)) {
                        sendIds = idAndManIds.get(needRollBackId);
                        for (Object sendId : sendIds) {
                            needRemoveManuinIdEntryMap.remove(sendId);
                        }
                    } else {
                        sendIds = idAndPurIds.getOrDefault(needRollBackId, new HashSet<>());
                        for (Object sendId : sendIds) {
                            needRemovePurIdEntryMap.remove(sendId);
                        }
                    }
                    Set<Object> proIds = new HashSet<>(idAndProIds.get(needRollBackId));
                    needRemoveProIdEntryMap.keySet().removeAll(proIds);
                    proIds.removeAll(rollBackFailedProIds);
                    needRollBackProIds.addAll(proIds);
                    logger.info("反审核失败的领料单：" + rollBackFailedProIds);
                    logger.info("反审核成功的领料单：" + needRollBackProIds);
                }
            }
            String recieveentryname = ResManager.loadKDString("送货方", "PomDirDelUnAuditOp_4", "mmc-pom-opplugin", new Object[0]);
            if (!needRemoveManuinIdEntryMap.isEmpty()) {
                String entityName = "im_mdc_mftmanuinbill";
                String billName = ResManager.loadKDString("完工入库单", "PomDirDelUnAuditOp_5", "mmc-pom-opplugin", new Object[0]);
                Map<String, String> nameMap = new HashMap<>(4);
                nameMap.put("opname", opname);
                nameMap.put("billName", billName);
                nameMap.put("entityName", entityName);
                nameMap.put("recieveentryname", recieveentryname);
                // Unaudits the completion receipts that are still queued. It adds the successful
                // ones to needDeleteManuinIds, can add more bills to needRollBackIds, and
                // withdraws picking orders of those bills from deletion.
                unauditSendBill(needRemoveManuinIdEntryMap, nameMap, targetBillIdAndBillNo, manuinbillIdAndSeq, needDeleteManuinIds, errorMsg,
                        needRollBackIds, needRollBackManuinIds, idAndProIds, idAndManIds, needRemoveProIdEntryMap, entryIdAndId, needRollBackProIds);
            }
            if (!needRemovePurIdEntryMap.isEmpty()) {
                String entityName = "im_purinbill";
                String billName = ResManager.loadKDString("采购入库单", "PomDirDelUnAuditOp_6", "mmc-pom-opplugin", new Object[0]);
                Map<String, String> nameMap = new HashMap<>(4);
                nameMap.put("opname", opname);
                nameMap.put("billName", billName);
                nameMap.put("entityName", entityName);
                nameMap.put("recieveentryname", recieveentryname);
                // Runs after the completion receipts, so it also sees bills that were marked for
                // rollback in that step. The same helper is used, with the purchase receipt maps
                // passed in place of the completion receipt maps.
                unauditSendBill(needRemovePurIdEntryMap, nameMap, targetBillIdAndBillNo, purinbillIdAndSeq, needDeletePurIds, errorMsg,
                        needRollBackIds, needRollBackPurIds, idAndProIds, idAndPurIds, needRemoveProIdEntryMap, entryIdAndId, needRollBackProIds);
            }
            // 删除
            if (!needRemoveProIdEntryMap.isEmpty()) {
                // Only picking orders still left in the map are deleted. Those removed by the
                // unaudit steps belong to bills that are already being rolled back.
                needDeleteProIds = new HashSet<>(needRemoveProIdEntryMap.keySet());
                OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "im_mdc_mftproorder", needDeleteProIds.toArray(), operateOption);
                List<Object> successDeletePkIds = operationResult.getSuccessPkIds();
                String billName = ResManager.loadKDString("生产领料单", "PomDirDelUnAuditOp_0", "mmc-pom-opplugin", new Object[0]);
                if (!operationResult.isSuccess()) {
                    addErrorMsg(billName, deleteopname, entryname, targetBillIdAndBillNo, probillIdAndSeq, operationResult, errorMsg);
                }
                // Picking orders that were unaudited but could not be deleted are queued for
                // resubmit and re-audit.
                Set<Object> rollBackFailedProIds = new HashSet<>(needDeleteProIds);
                rollBackFailedProIds.removeAll(successDeletePkIds);
                needRollBackProIds.addAll(rollBackFailedProIds);
                // 将需要回滚的单据id整理到一起
                for (Map.Entry<Object, Object> entry : needRemoveProIdEntryMap.entrySet()) {
                    if (rollBackFailedProIds.contains(entry.getKey())) {
                        needRollBackIds.add(entryIdAndId.get(entry.getValue()));
                    }
                }
                // For every bill that needs rollback, its receipts still queued for deletion are
                // withdrawn. Because they were already unaudited, they are queued for re-audit
                // instead of being left unaudited.
                for (Object needRollBackId : needRollBackIds) {
                    Set<Object> sendIds = new HashSet<>();
                    if (idAndManIds.containsKey(needRollBackId)) {
                        sendIds = idAndManIds.get(needRollBackId);
                        for (Object sendId : sendIds) {
                            if (needRemoveManuinIdEntryMap.get(sendId) != null) {
                                needRemoveManuinIdEntryMap.remove(sendId);
                                needRollBackManuinIds.add(sendId);
                            }
                        }
                        needDeleteManuinIds.removeAll(sendIds);
                    } else {
                        sendIds = idAndPurIds.getOrDefault(needRollBackId, new HashSet<>());
                        for (Object sendId : sendIds) {
                            if (needRemovePurIdEntryMap.get(sendId) != null) {
                                needRemovePurIdEntryMap.remove(sendId);
                                needRollBackPurIds.add(sendId);
                            }
                            needRemovePurIdEntryMap.remove(sendId);
                        }
                        needDeletePurIds.removeAll(sendIds);
                    }
                }
                // Successfully deleted picking orders are recorded so that their links are cleared
                // at write-back, even if the rest of the bill failed.
                removeSuccessedProIds.addAll(successDeletePkIds);
                logger.info("删除失败的领料单：" + rollBackFailedProIds);
                logger.info("删除成功的领料单：" + successDeletePkIds);
            }
            if (!needRemoveManuinIdEntryMap.isEmpty()) {
                // Rebuilding the set from the map keys leaves out receipts that the steps above
                // withdrew.
                needDeleteManuinIds = new HashSet<>(needRemoveManuinIdEntryMap.keySet());
                String entityName = "im_mdc_mftmanuinbill";
                String billName = ResManager.loadKDString("完工入库单", "PomDirDelUnAuditOp_5", "mmc-pom-opplugin", new Object[0]);
                // Deletes the remaining completion receipts. Failures mark their bill for rollback
                // and queue the receipt for re-audit, and successes are recorded for link
                // clearing.
                deleteSendBill(needDeleteManuinIds, deleteopname, billName, entityName, recieveentryname, targetBillIdAndBillNo, manuinbillIdAndSeq, errorMsg,
                        needRollBackIds, needRemoveManuinIdEntryMap, needRollBackManuinIds, needRollBackProIds, removeSuccessedManuinIds, entryIdAndId);
            }
            if (!needRemovePurIdEntryMap.isEmpty()) {
                // Purchase receipts are deleted last, in the same way as completion receipts.
                needDeletePurIds = new HashSet<>(needRemovePurIdEntryMap.keySet());
                String entityName = "im_purinbill";
                String billName = ResManager.loadKDString("采购入库单", "PomDirDelUnAuditOp_6", "mmc-pom-opplugin", new Object[0]);
                deleteSendBill(needDeletePurIds, deleteopname, billName, entityName, recieveentryname, targetBillIdAndBillNo, purinbillIdAndSeq, errorMsg,
                        needRollBackIds, needRemovePurIdEntryMap, needRollBackPurIds, needRollBackProIds, removeSuccessedPurIds, entryIdAndId);
            }
            // 回滚数据
            if (!needRollBackManuinIds.isEmpty()) {
                rollBackData(needRollBackManuinIds, "im_mdc_mftmanuinbill", entryIdAndId, targetBillIdAndBillNo, alloEntryIdAndSeq, needRemoveTargetEntryMap, needRollBackFailIds);
            }
            if (!needRollBackPurIds.isEmpty()) {
                rollBackData(needRollBackPurIds, "im_purinbill", entryIdAndId, targetBillIdAndBillNo, alloEntryIdAndSeq, needRemoveTargetEntryMap, needRollBackFailIds);
            }
            if (!needRollBackProIds.isEmpty()) {
                rollBackData(needRollBackProIds, "im_mdc_mftproorder", entryIdAndId, targetBillIdAndBillNo, alloEntryIdAndSeq, needRemoveTargetEntryMap, needRollBackFailIds);
            }
            // 清空并回写dataEntities
            for (DynamicObject dataEntity : dataEntities) {
                // The id field here must match the primary keys stored in the rollback sets.
                // Otherwise a failed bill would be treated as a success.
                Object id = dataEntity.get("id");
                DynamicObjectCollection allo_entries = dataEntity.getDynamicObjectCollection("allo_entry");
                // A bill counts as fully undone only if it is in neither rollback set.
                boolean isSuccess = !needRollBackFailIds.contains(id) && !needRollBackIds.contains(id);
                for (DynamicObject allo_entry : allo_entries) {
                    Object proorderid = allo_entry.get("proorderid");
                    // A link is cleared when the whole bill succeeded, or when this particular
                    // document was deleted. Example: a bill fails because its picking order could
                    // not be deleted, but its completion receipt 501 was deleted, so only
                    // manuinbillid and manuinbillentryid are reset to 0.
                    if (isSuccess || removeSuccessedProIds.contains(proorderid)) {
                        allo_entry.set("proorderid", 0L);
                        allo_entry.set("proorderentryid", 0L);
                    }
                    Object manuinbillid = allo_entry.get("manuinbillid");
                    if (isSuccess || removeSuccessedManuinIds.contains(manuinbillid)) {
                        allo_entry.set("manuinbillid", 0L);
                        allo_entry.set("manuinbillentryid", 0L);
                    }
                    Object purinbillid = allo_entry.get("purinbillid");
                    if (isSuccess || removeSuccessedPurIds.contains(purinbillid)) {
                        allo_entry.set("purinbillid", 0L);
                        allo_entry.set("purinbillentryid", 0L);
                    }
                    // 所有分录的proorderid、manuinbillid、purinbillid都为0时，单据的直送状态才重置为A
                    if (isSuccess) {
                        // While isSuccess holds, the row's three links have just been set to 0,
                        // and isCleared checks this. If a row is not cleared, isSuccess turns
                        // false for the remaining rows and for the header status.
                        isSuccess = isCleared(allo_entry);
                    }
                }
                // A fully undone bill returns to directdeltstatus A and billstatus A, with
                // complete set to "0".
                if (isSuccess) {
                    dataEntity.set("directdeltstatus", "A");
                    dataEntity.set("billstatus", "A");
                    dataEntity.set("complete", "0");
                } else if (needRollBackFailIds.contains(id)) {
                    dataEntity.set("directdeltstatus", "B");
                }
            }
            // All bills are saved, including the partly cleared links, before the collected errors
            // are thrown.
            SaveServiceHelper.save(dataEntities);
        }
        if (errorMsg.length() > 0) {
            // Every occurrence of the text "null" is removed. This clears bill numbers or row
            // numbers that String.format printed as "null" because the lookup found nothing. It
            // removes that text anywhere else in the message too.
            String errorMsgStr = errorMsg.toString().replaceAll("null", "");
            throw new KDBizException(errorMsgStr);
        }
    }

    /**
     * 回滚数据
     *
     * @param needRollBackBillIds     业务单据pkid
     * @param entityName                业务实体
     * @param entryIdAndId              分录的pkid和单据的pkid，便于前者找到后者
     * @param targetBillIdAndBillNo     每个单据待转里面的单据编号
     * @param alloEntryIdAndSeq         待转单据每行分录和行号的对应关系
     * @param needRemoveTargetEntryMap  需要回滚的pkid和分录pkid的对应关系
     * @param needRollBackFailIds       最终需要回滚失败的pkid
     */
    private void rollBackData(Set<Object> needRollBackBillIds, String entityName, Map<Object, Object> entryIdAndId, Map<Object, String> targetBillIdAndBillNo,
                              Map<Object, Integer> alloEntryIdAndSeq, Map<Object, Object> needRemoveTargetEntryMap, Set<Object> needRollBackFailIds) {
        // Holds error text for each downstream id, filled by OperateUtil.genErrorMsgMap from the
        // submit and audit results. It becomes the opdesc of the log rows.
        Map<Object, StringBuilder> idAndErrorMsg = new HashMap<>(needRollBackBillIds.size());
        Set<Object> rollBackFailIds = new HashSet<>(needRollBackBillIds.size());
        // Restoring a document takes two steps: submit first, then audit only the ids that
        // submitted successfully.
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", entityName, needRollBackBillIds.toArray(), operateOption);
        // 如果为空，那么没有需要审核的了
        List<Object> submitPkIds = operationResult.getSuccessPkIds();
        Set<Object> needAuditIds = new HashSet<>(submitPkIds);
        if (!operationResult.isSuccess()) {
            // Example: input {501, 502}, only 501 submitted, so submitFailIds = [502] and only 501 is
            // audited. The cast needs every id to be a Long.
            List<Long> submitFailIds = needRollBackBillIds.stream().filter(k -> !submitPkIds.contains(k)).map(k -> (Long) k).collect(Collectors.toList());
            OperateUtil.genErrorMsgMap(operationResult, idAndErrorMsg);
            rollBackFailIds.addAll(submitFailIds);
            logger.info("回滚提交成功的：" + entityName);
            logger.info("submitPkIds：" + submitPkIds);
            logger.info("cFailId：" + submitFailIds);
        }
        if (!needAuditIds.isEmpty()) {
            operationResult = OperationServiceHelper.executeOperate("audit", entityName, needAuditIds.toArray(), operateOption);
            List<Object> auditPkIds = operationResult.getSuccessPkIds();
            if (!operationResult.isSuccess()) {
                // Audit failures are worked out against the full input set, so ids that already
                // failed to submit are counted again. The HashSet removes the duplicates.
                List<Long> auditFailIds = needRollBackBillIds.stream().filter(k -> !auditPkIds.contains(k)).map(k -> (Long) k).collect(Collectors.toList());
                OperateUtil.genErrorMsgMap(operationResult, idAndErrorMsg);
                rollBackFailIds.addAll(auditFailIds);
                logger.info("回滚审核成功的：" + entityName);
                logger.info("auditPkIds：" + auditPkIds);
                logger.info("cFailId：" + auditFailIds);
            }
        }
        // The caller's set is reused for output. After this call it holds only the ids that could
        // not be restored, or nothing if all of them were.
        needRollBackBillIds.clear();
        if (!rollBackFailIds.isEmpty()) {
            // 回滚失败的pkid写回
            needRollBackBillIds.addAll(rollBackFailIds);
            // 插入直接转移失败的日志
            List<DynamicObject> directdelLogs = new ArrayList<>(rollBackFailIds.size());
            Date date = new Date();
            String userName = "";
            // The user name is read from the cached bos_user record. It stays an empty string if
            // no record is found.
            Long userId = UserServiceHelper.getCurrentUserId();
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
            if (user != null) {
                userName = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user").getString("name");
            }
            String opName = ResManager.loadKDString("反审核", "PomDirDelUnAuditOp_1", "mmc-pom-opplugin", new Object[0]);
            // One log row is written for each id that could not be restored. The direct-transfer
            // bill is found through the combined map: downstream id → allocation row → bill.
            for (Object rollBackFailId : rollBackFailIds) {
                DynamicObject directdelLog = BusinessDataServiceHelper.newDynamicObject("pom_directsend_log");
                Object alloentryid = needRemoveTargetEntryMap.get(rollBackFailId);
                Object id = entryIdAndId.get(alloentryid);
                // 记录回滚失败的id
                needRollBackFailIds.add(id);
                String directdelbillno = targetBillIdAndBillNo.get(rollBackFailId);
                Integer seq = alloEntryIdAndSeq.get(alloentryid);
                directdelLog.set("username", userName);
                directdelLog.set("opname", opName);
                directdelLog.set("opdate", date);
                directdelLog.set("directdelbillid", id);
                directdelLog.set("directdelbillno", directdelbillno);
                directdelLog.set("alloentryid", alloentryid);
                directdelLog.set("entryseq", seq);
                directdelLog.set("optype", "B");
                if (idAndErrorMsg.get(rollBackFailId) != null) {
                    directdelLog.set("opdesc", idAndErrorMsg.get(rollBackFailId).toString());
                }
                directdelLogs.add(directdelLog);
            }
            // All failure log rows are saved in one batch.
            SaveServiceHelper.save(directdelLogs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 执行入库单的反审核
     *
     * @param needRemoveIdEntryMap  需要反审核的入库单id和分录id的对应关系
     * @param nameMap               单据中文名
     * @param targetBillIdAndBillNo 单号
     * @param billIdAndSeq          行号
     * @param needDeleteSendIds     最终执行后是删除的id
     * @param errorMsg              错误消息
     * @param needRollBackIds       需要回滚的单据id，包括领料单的反审核失败或者删除失败的
     * @param needRollBackSendIds   需要回滚的除领料单之外的反审核成功但删除失败的id
     * @param idAndProIds           单据id和领料单的对应关系
     * @param idAndSendIds          单据id和完工单或采购入库的对应关系
     * @param needRemoveProIdEntryMap 领料单和分录的对应关系
     * @param entryIdAndId          分录id和单据id的对应关系
     * @param needRollBackProIds    反审核成功但是删除失败的领料单
     */
    private void unauditSendBill(Map<Object, Object> needRemoveIdEntryMap, Map<String, String> nameMap, Map<Object, String> targetBillIdAndBillNo,
                                 Map<Object, Integer> billIdAndSeq, Set<Object> needDeleteSendIds, StringBuilder errorMsg, Set<Object> needRollBackIds,
                                 Set<Object> needRollBackSendIds, Map<Object, Set<Object>> idAndProIds, Map<Object, Set<Object>> idAndSendIds,
                                 Map<Object, Object> needRemoveProIdEntryMap, Map<Object, Object> entryIdAndId, Set<Object> needRollBackProIds) {
        // All queued receipts of this kind are unaudited in one batch, using the shared operation
        // option.
        OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", nameMap.get("entityName"), needRemoveIdEntryMap.keySet().toArray(), operateOption);
        List<Object> successUnauditPkIds = operationResult.getSuccessPkIds();
        if (!operationResult.isSuccess()) {
            addErrorMsg(nameMap.get("billName"), nameMap.get("opname"), nameMap.get("recieveentryname"), targetBillIdAndBillNo,
                    billIdAndSeq, operationResult, errorMsg);
        }
        // Successes are added to the caller's set instead of replacing it. The main method
        // rebuilds the set from the map before deleting.
        needDeleteSendIds.addAll(successUnauditPkIds);
        Set<Object> rollBackFailedSendIds = new HashSet<>(needRemoveIdEntryMap.keySet());
        rollBackFailedSendIds.removeAll(successUnauditPkIds);
        // 将需要回滚的单据id整理到一起
        for (Object rollBackFailedSendId : rollBackFailedSendIds) {
            // Each failed id is removed from the map, so it is never sent to delete. Its bill is
            // then marked for rollback.
            Object entryId = needRemoveIdEntryMap.remove(rollBackFailedSendId);
            needRollBackIds.add(entryIdAndId.get(entryId));
        }
        // This loop covers every bill that needs rollback, including bills marked by the earlier
        // picking-order step.
        for (Object needRollBackId : needRollBackIds) {
            if (idAndProIds.containsKey(needRollBackId)) {
                Set<Object> proIds = idAndProIds.get(needRollBackId);
                if (proIds != null && !proIds.isEmpty()) {
                    for (Object proId : proIds) {
                        // A picking order is moved into the re-audit set only if it is still
                        // queued for deletion. This stops it from being deleted while its bill is
                        // being rolled back.
                        if (needRemoveProIdEntryMap.get(proId) != null) {
                            needRemoveProIdEntryMap.remove(proId);
                            needRollBackProIds.add(proId);
                        }
                    }
                }
            }
            // This bill's documents of the current kind that this call unaudited must be
            // re-audited, so they are taken off the delete list. Those that failed, or were never
            // queued because the bill was already rolling back, stay as they are.
            Set<Object> sendIds = new HashSet<>(idAndSendIds.getOrDefault(needRollBackId, new HashSet<>()));
            sendIds.retainAll(successUnauditPkIds);
            needRemoveIdEntryMap.keySet().removeAll(sendIds);
            needRollBackSendIds.addAll(sendIds);
            logger.info("反审核失败的完工入库单：" + rollBackFailedSendIds);
            logger.info("反审核成功的完工入库单：" + needRollBackSendIds);
        }
    }


    /**
     * 执行入库单的删除
     *
     * @param needDeleteSendIds     参数，最终是需要删除的
     * @param opname                操作名称
     * @param billName              单据中文名
     * @param entityName            业务实体
     * @param recieveentryname      送货方分录名称
     * @param targetBillIdAndBillNo 每个单据待转里面的单据编号
     * @param billIdAndSeq          单据id和行号的对应关系
     * @param errorMsg              错误消息
     * @param needRollBackIds       需要回滚的单据id，包括领料单的反审核失败或者删除失败的
     * @param needRemoveSendIdEntryMap  入库单id和分录id的对应关系
     * @param needRollBackSendIds   需要回滚的除领料单之外的反审核成功但删除失败的id
     * @param needRollBackProIds    反审核成功但是删除失败的领料单
     * @param removeSuccessedSendIds 删除成功的单据
     * @param entryIdAndId          分录id和单据id的对应关系
     */
    private void deleteSendBill(Set<Object> needDeleteSendIds,
                                String opname, String billName, String entityName, String recieveentryname, Map<Object, String> targetBillIdAndBillNo, Map<Object, Integer> billIdAndSeq, StringBuilder errorMsg,
                                Set<Object> needRollBackIds, Map<Object, Object> needRemoveSendIdEntryMap, Set<Object> needRollBackSendIds, Set<Object> needRollBackProIds,
                                Set<Object> removeSuccessedSendIds, Map<Object, Object> entryIdAndId) {
        // The delete runs in one batch with the shared option. getSuccessPkIds lists the ids that
        // were removed.
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", entityName, needDeleteSendIds.toArray(), operateOption);
        List<Object> successDeletePkIds = operationResult.getSuccessPkIds();
        // Successes are recorded right away so that their link fields are cleared at write-back,
        // whatever else fails.
        removeSuccessedSendIds.addAll(successDeletePkIds);
        if (!operationResult.isSuccess()) {
            addErrorMsg(billName, opname, recieveentryname, targetBillIdAndBillNo, billIdAndSeq, operationResult, errorMsg);
        }
        // Example: delete {601, 602} with only 601 succeeding gives {602}. Its bill is marked for
        // rollback, and 602 is queued to be resubmitted and re-audited.
        Set<Object> rollBackFailedSendIds = new HashSet<>(needDeleteSendIds);
        rollBackFailedSendIds.removeAll(successDeletePkIds);
        // 将需要回滚的单据id整理到一起
        for (Object rollBackFailedSendId : rollBackFailedSendIds) {
            Object entryId = needRemoveSendIdEntryMap.get(rollBackFailedSendId);
            needRollBackIds.add(entryIdAndId.get(entryId));
        }
        if (!rollBackFailedSendIds.isEmpty()) {
            needRollBackSendIds.addAll(rollBackFailedSendIds);
        }
        logger.info("删除失败的入库单：" + rollBackFailedSendIds);
        logger.info("删除成功的入库单：" + successDeletePkIds);
    }


    /**
     * 处理历史数据：直送状态为C且首行分录未记录领料单id的单据，
     * 根据下游的领料单、完工入库单、采购入库单补全分录上的单据id和分录id
     */
    private void dealHishoryData(BeforeOperationArgs args) {
        // Uses the same entity array as the main method. The links filled in here are read right
        // afterwards when the downstream ids are collected.
        DynamicObject[] dataEntities = args.getDataEntities();
        Set<Object> entryForProIds = new HashSet<>(dataEntities.length);
        Set<Object> entryForManIds = new HashSet<>(dataEntities.length);
        Set<Long> forPurinbillIds = new HashSet<>(dataEntities.length);
        Set<Object> notNeedDealIds = new HashSet<>(dataEntities.length);
        Set<Object> purorderbillIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            String directdeltstatus = dataEntity.getString("directdeltstatus");
            // Only bills with directdeltstatus "C" are examined.
            if ("C".equalsIgnoreCase(directdeltstatus)) {
                String sourcebill = dataEntity.getString("sourcebill.id");
                DynamicObjectCollection allo_entries = dataEntity.getDynamicObjectCollection("allo_entry");
                if (!allo_entries.isEmpty()) {
                    // Only the first allocation row is checked. If its proorderid is null or 0,
                    // links are looked up for every row of the bill.
                    boolean isNeedDeal = allo_entries.get(0).get("proorderid") == null || Long.compare(allo_entries.get(0).getLong("proorderid"), 0L) == 0;
                    if (isNeedDeal) {
                        for (DynamicObject allo_entry : allo_entries) {
                            // The allo_souentryid of each row is collected to match purchase
                            // receipts on srcbillentryid.
                            purorderbillIds.add(allo_entry.getLong("allo_souentryid"));
                            Object allo_entryPk = allo_entry.getPkValue();
                            entryForProIds.add(allo_entryPk);
                            // For bills whose source bill is pm_purorderbill, the bill id is
                            // collected so its purchase receipts can be found through bill
                            // tracking. The set removes the repeats from adding it once per row.
                            if ("pm_purorderbill".equalsIgnoreCase(sourcebill)) {
                                forPurinbillIds.add(dataEntity.getLong("id"));
                            } else {
                                // For other source bills, both the row key and allo_souentryid are
                                // tried as the source entry id of a completion receipt.
                                entryForManIds.add(allo_entryPk);
                                entryForManIds.add(allo_entry.getLong("allo_souentryid"));
                            }
                        }
                    } else {
                        // Bills whose first row already has a picking order are skipped at
                        // write-back.
                        notNeedDealIds.add(dataEntity.getPkValue());
                    }
                }
            }
        }
        // 分录id与下游单据id、下游单据分录id的对应关系
        Map<Object, Object> alloEntryIdAndProId = new HashMap<>(entryForProIds.size());
        Map<Object, Object> alloEntryIdAndProEntryId = new HashMap<>(entryForProIds.size());
        Map<Object, Object> alloEntryIdAndManuinbillId = new HashMap<>(entryForManIds.size());
        Map<Object, Object> alloEntryIdAndManuinbillEntryId = new HashMap<>(entryForManIds.size());
        Map<Object, Object> alloEntryIdAndPurinbillId = new HashMap<>(forPurinbillIds.size());
        Map<Object, Object> alloEntryIdAndPurinbillEntryId = new HashMap<>(forPurinbillIds.size());
        if (!entryForProIds.isEmpty()) {
            // Finds picking order entries whose bizsourceentryid is one of the allocation row
            // keys. It maps that row key to the header id and to the entry id. If several entries
            // share a source, the last row read wins.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_im_mdc_mftproorder", "im_mdc_mftproorder", "id,billentry.id billentryid,billentry.bizsourceentryid bizsourceentryid",
                    new QFilter("billentry.bizsourceentryid", "in", entryForProIds).toArray(), null, -1);) {
                for (Row row : dataSet) {
                    alloEntryIdAndProId.put(row.get("bizsourceentryid"), row.get("id"));
                    alloEntryIdAndProEntryId.put(row.get("bizsourceentryid"), row.get("billentryid"));
                }
            }
        }
        if (!entryForManIds.isEmpty()) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_im_mdc_mftmanuinbill", "im_mdc_mftmanuinbill", "id,billentry.id billentryid,billentry.bizsourceentryid bizsourceentryid",
                    new QFilter("billentry.bizsourceentryid", "in", entryForManIds).toArray(), null, -1);) {
                for (Row row : dataSet) {
                    alloEntryIdAndManuinbillId.put(row.get("bizsourceentryid"), row.get("id"));
                    alloEntryIdAndManuinbillEntryId.put(row.get("bizsourceentryid"), row.get("billentryid"));
                }
            }
        }
        if (!forPurinbillIds.isEmpty()) {
            // findTargetBills returns the downstream bill ids of the given pom_directdelbill ids,
            // grouped by entity name. Only the im_purinbill group is used.
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills("pom_directdelbill", forPurinbillIds.toArray(new Long[0]));
            if (map != null && map.containsKey("im_purinbill")) {
                Set<Long> purinbillIds = map.get("im_purinbill");
                if (purinbillIds != null && purinbillIds.size() > 0) {
                    // Purchase receipts must both be tracked downstream of these bills and carry a
                    // srcbillentryid from the collected allo_souentryid values. Results are keyed
                    // by srcbillentryid.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_im_purinbill", "im_purinbill", "id,billentry.id billentryid,billentry.srcbillentryid srcbillentryid",
                            new QFilter("billentry.srcbillentryid", "in", purorderbillIds).and("id", "in", purinbillIds).toArray(), null, -1);) {
                        for (Row row : dataSet) {
                            alloEntryIdAndPurinbillId.put(row.get("srcbillentryid"), row.get("id"));
                            alloEntryIdAndPurinbillEntryId.put(row.get("srcbillentryid"), row.get("billentryid"));
                        }
                    }
                }
            }
        }
        for (DynamicObject dataEntity : dataEntities) {
            if (!notNeedDealIds.contains(dataEntity.getPkValue())) {
                DynamicObjectCollection allo_entries = dataEntity.getDynamicObjectCollection("allo_entry");
                for (DynamicObject allo_entry : allo_entries) {
                    Object allo_entryPk = allo_entry.getPkValue();
                    // Purchase receipts and the fallback completion match are keyed by the source
                    // entry id, not by the row key.
                    Object allo_souentryid = allo_entry.getLong("allo_souentryid");
                    if (alloEntryIdAndProId.containsKey(allo_entryPk)) {
                        allo_entry.set("proorderid", alloEntryIdAndProId.get(allo_entryPk));
                        allo_entry.set("proorderentryid", alloEntryIdAndProEntryId.get(allo_entryPk));
                    }
                    if (alloEntryIdAndPurinbillId.containsKey(allo_souentryid)) {
                        allo_entry.set("purinbillid", alloEntryIdAndPurinbillId.get(allo_souentryid));
                        allo_entry.set("purinbillentryid", alloEntryIdAndPurinbillEntryId.get(allo_souentryid));
                    }
                    // A completion receipt is matched first by the row key, and only if that fails
                    // by allo_souentryid.
                    if (alloEntryIdAndManuinbillId.containsKey(allo_entryPk)) {
                        allo_entry.set("manuinbillid", alloEntryIdAndManuinbillId.get(allo_entryPk));
                        allo_entry.set("manuinbillentryid", alloEntryIdAndManuinbillEntryId.get(allo_entryPk));
                    } else if (alloEntryIdAndManuinbillId.containsKey(allo_souentryid)) {
                        allo_entry.set("manuinbillid", alloEntryIdAndManuinbillId.get(allo_souentryid));
                        allo_entry.set("manuinbillentryid", alloEntryIdAndManuinbillEntryId.get(allo_souentryid));
                    }
                }
            }
        }
        // The filled-in links are written straight to storage. The same objects then carry them
        // into the unaudit and delete steps.
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * Groups error texts by the id of the failing document, then adds one localized line per id to
     * errorMsg.
     */
    private void addErrorMsg(String billName, String opName, String entryName, Map<Object, String> billIdAndBillNo, Map<Object, Integer> billIdAndSeq,
                             OperationResult operationResult, StringBuilder errorMsg) {
        String errMsg = operationResult.getMessage();
        List<IOperateInfo> errors = operationResult.getAllErrorOrValidateInfo();
        Map<Object, StringBuilder> idAndErrMsg = new HashMap<>();
        for (IOperateInfo error : errors) {
            Object id = error.getPkValue();
            String msg = error.getMessage();
            idAndErrMsg.computeIfAbsent(id, fun -> new StringBuilder()).append(msg);
        }
        for (Map.Entry<Object, StringBuilder> entry : idAndErrMsg.entrySet()) {
            Object id = entry.getKey();
            // The placeholders are filled in order: bill number, entry label, row number, document
            // label and operation label. A missing bill number or row number becomes "null" and is
            // removed later.
            String error = String.format(ResManager.loadKDString("直送交接单：%1$s%2$s第%3$s行分录对应的%4$s%5$s失败：", "PomDirDelUnAuditOp_7",
                    "mmc-pom-opplugin", new Object[0]), billIdAndBillNo.get(id), entryName, billIdAndSeq.get(id), billName, opName);
            errorMsg.append(error);
            // The overall result message is repeated after each id's line, followed by that id's
            // own error texts.
            if (StringUtils.isNotBlank(errMsg)) {
                errorMsg.append(errMsg);
            }
            errorMsg.append(entry.getValue());
        }
        // The interaction context message is added once at the end, not once per id.
        InteractionContext interactionContext = operationResult.getInteractionContext();
        if (Objects.nonNull(interactionContext)) {
            errorMsg.append(interactionContext.getSimpleMessage());
        }
    }

    /**
     * True only when all three downstream links are 0. Each field must hold a non-null Long for
     * the comparison.
     */
    private boolean isCleared(DynamicObject allo_entry) {
        Object proorderid = allo_entry.get("proorderid");
        Object manuinbillid = allo_entry.get("manuinbillid");
        Object purinbillid = allo_entry.get("purinbillid");
        return Long.compare(0L, (Long) proorderid) == 0 && Long.compare(0L, (Long) manuinbillid) == 0 && Long.compare(0L, (Long) purinbillid) == 0;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Listing these fields makes sure they are loaded into the entities the operation
        // receives, because the methods above read and write them.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("directdeltstatus");
        fieldKeys.add("sourcebill");
        fieldKeys.add("complete");
        fieldKeys.add("billno");
        fieldKeys.add("proorderid");
        fieldKeys.add("proorderentryid");
        fieldKeys.add("manuinbillid");
        fieldKeys.add("manuinbillentryid");
        fieldKeys.add("purinbillid");
        fieldKeys.add("purinbillentryid");
        fieldKeys.add("billstatus");
        // The row numbers and source and target keys are needed to build error rows and to match
        // allocation rows to source and target entries.
        fieldKeys.add("sou_entry.seq");
        fieldKeys.add("tar_entry.seq");
        fieldKeys.add("allo_entry.allo_sourceid");
        fieldKeys.add("allo_entry.allo_targetid");
        fieldKeys.add("allo_entry.seq");
        // allo_souentryid is needed by dealHishoryData to match purchase receipts and completion
        // receipts.
        fieldKeys.add("allo_entry.allo_souentryid");
    }
}
