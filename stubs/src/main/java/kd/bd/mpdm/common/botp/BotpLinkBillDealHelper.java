/*
 * Small replacement of the sister module's helper (not its real code): takes back generated bills
 * together with the bills converted from them (found by the host stand-in's link tracker). Each
 * bill is unaudited when audited, unsubmitted when submitted, and then deleted; the bills further
 * down go first. The option carries the caller's params as variables, so the bills' own plug-ins
 * can tell who is asking. Failures are logged, not thrown.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;

public class BotpLinkBillDealHelper {
    private static final Log LOGGER = LogFactory.getLog(BotpLinkBillDealHelper.class);

    /**
     * Takes back the given bills of the entity (with includeSelf) and the bills downstream of them:
     * those converted from them directly, and with allLevels theirs too, down to the end. A null
     * option is made from params.
     */
    public static void deleteAllDownLink(boolean includeSelf, boolean allLevels, String entity, Long[] billIds, OperateOption option,
            Map<String, String> params) {
        if (billIds == null || billIds.length == 0) {
            return;
        }
        OperateOption opOption = option;
        if (opOption == null) {
            opOption = OperateOption.create();
            if (params != null) {
                params.forEach(opOption::setVariableValue);
            }
        }
        for (Map.Entry<String, HashSet<Long>> targets : BFTrackerServiceHelper.findTargetBills(entity, billIds).entrySet()) {
            Long[] targetIds = targets.getValue().toArray(new Long[0]);
            if (allLevels) {
                deleteAllDownLink(true, true, targets.getKey(), targetIds, opOption, params);
            } else {
                takeBack(targets.getKey(), targetIds, opOption);
            }
        }
        if (includeSelf) {
            takeBack(entity, billIds, opOption);
        }
    }

    private static void takeBack(String entity, Long[] billIds, OperateOption option) {
        List<Object> audited = new ArrayList<>();
        List<Object> submitted = new ArrayList<>();
        List<Object> saved = new ArrayList<>();
        for (Long billId : billIds) {
            DynamicObject bill = Store.load(entity, billId);
            if (bill != null) {
                String status = bill.getString("billstatus");
                ("C".equals(status) ? audited : "B".equals(status) ? submitted : saved).add(billId);
            }
        }
        if (!audited.isEmpty()) {
            saved.addAll(run("unaudit", entity, audited, option));
        }
        if (!submitted.isEmpty()) {
            saved.addAll(run("unsubmit", entity, submitted, option));
        }
        if (!saved.isEmpty()) {
            run("delete", entity, saved, option);
        }
    }

    private static List<Object> run(String operationKey, String entity, List<Object> ids, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, ids.toArray(), option);
        if (!result.isSuccess()) {
            LOGGER.info(String.format("%s of %s %s: %s", operationKey, entity, ids, OrderOpUtils.getErrDetail(result)));
        }
        return result.getSuccessPkIds();
    }
}
