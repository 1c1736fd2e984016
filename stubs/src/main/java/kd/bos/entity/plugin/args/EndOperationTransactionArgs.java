/*
 * Stand-in of the host platform (not its real code): the arguments of one operation hook.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationEventArgs {
    public EndOperationTransactionArgs(DynamicObject[] dataEntities, String operationKey) {
        super(dataEntities, operationKey);
    }
}
