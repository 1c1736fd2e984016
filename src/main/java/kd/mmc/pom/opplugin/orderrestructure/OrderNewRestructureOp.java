/*
 * Pushes restructuring bills (pom_restructurbill) that have startnewbill set into
 * split-restructure bills (pom_segresbill) inside the operation transaction and saves the result.
 * Every marked bill is pushed through one conversion rule. Marked bills whose source order is not
 * executed and whose pbrestructurqty is below pbcanrestructurqty are pushed through a second rule
 * as well. On a failed save, the collected messages may trigger a quantity refresh before the
 * error is raised. On success, the new bill ids are stored on the operation option under
 * "segResBillIds".
 */
package kd.mmc.pom.opplugin.orderrestructure;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bd.mpdm.business.splitandrestruct.util.BillPushUtils;
import kd.bd.mpdm.business.splitandrestruct.util.SplitResBenchUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Description 生产订单改制单据生成改制信息（分割改制台账）操作插件 生成改制台账单据（分割改制台账）
 */
public class OrderNewRestructureOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrderNewRestructureOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loaded so the transaction step can read both flags from each bill.
        e.getFieldKeys().add("startnewbill");
        e.getFieldKeys().add("sourceorderexecute");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Object> needPushIds = new ArrayList<>(10);
        List<DynamicObject> restructurbillList = new ArrayList<>(10);
        List<Object> needTwoPushIds = new ArrayList<>(10);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            boolean startNewBill = dataEntity.getBoolean("startnewbill");
            if (startNewBill) {
                needPushIds.add(dataEntity.getPkValue());
                restructurbillList.add(dataEntity);
                boolean sourceOrderExecute = dataEntity.getBoolean("sourceorderexecute");
                // Example: sourceorderexecute false, pbrestructurqty 5 and pbcanrestructurqty 8
                // put the bill in both lists; with 8 and 8 it goes through the first rule only.
                if (!sourceOrderExecute
                        && dataEntity.getBigDecimal("pbrestructurqty").compareTo(dataEntity.getBigDecimal("pbcanrestructurqty")) < 0) {
                    needTwoPushIds.add(dataEntity.getPkValue());
                }
            }
        }
        String tip = ResManager.loadKDString("下推保存分割改制单失败：", "OrderNewRestructureOp_1", "mmc-pom-opplugin", new Object[0]);
        try {
            List<DynamicObject> segResBillList = new ArrayList<>(dataEntities.length);
            // 根据标准方案下推改制单
            segResBillList.addAll(BillPushUtils.pushBillById(needPushIds, "2203040774260574208", "pom_restructurbill", "pom_segresbill", false));
            // 下推第二个方案改制单
            segResBillList.addAll(BillPushUtils.pushBillById(needTwoPushIds, "2219677893603148800", "pom_restructurbill", "pom_segresbill", false));

            // Nothing is saved and segResBillIds is left unset when neither push returned a bill.
            if (!segResBillList.isEmpty()) {
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pom_segresbill",
                    segResBillList.toArray(new DynamicObject[0]), OperateOption.create());
                if (!operationResult.isSuccess()) {
                    // Builds one text from the summary message followed by every error or
                    // validation message, joined without separators; the refresh check and the
                    // exception both use it.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(operationResult.getMessage());
                    List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                    if (!allErrorOrValidateInfo.isEmpty()) {
                        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                            stringBuilder.append(iOperateInfo.getMessage());
                        }
                    }
                    // 重新更新执行的数量
                    if (SplitResBenchUtil.isRefreshQty(stringBuilder.toString())) {
                        SplitResBenchUtil.updateSegResQty(segResBillList, restructurbillList);
                    }
                    throw new KDBizException(stringBuilder.toString());
                }
                // 保存分割改制单的id
                StringJoiner joiner = new StringJoiner(",");
                // Ids are joined with commas, so two bills with ids 101 and 102 give "101,102".
                segResBillList.forEach(segResBill -> joiner.add(segResBill.getString("id")));
                getOption().setVariableValue("segResBillIds", joiner.toString());
            }

        } catch (Exception ex) {
            // Also catches the exception thrown above, so a save failure reaches the caller as tip
            // followed by its own message.
            logger.error("下推单据失败", ex);
            throw new KDBizException(tip + ex.getMessage());
        }
    }
}
