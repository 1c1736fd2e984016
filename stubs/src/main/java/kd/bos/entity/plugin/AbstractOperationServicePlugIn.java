/*
 * Stand-in of the host platform (not its real code): the base of operation plug-ins. The host
 * (kd.bos.host.Operations) sets the entity type, the option and the result, then calls the hooks in
 * order: onPreparePropertys, onAddValidators, beforeExecuteOperationTransaction, then inside the
 * transaction beginOperationTransaction and endOperationTransaction, then
 * afterExecuteOperationTransaction.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperateOption operateOption;
    private OperationResult operationResult;

    /** Host side: hands the plug-in what it works with. */
    public void initialize(MainEntityType billEntityType, OperateOption option, OperationResult result) {
        this.billEntityType = billEntityType;
        this.operateOption = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
