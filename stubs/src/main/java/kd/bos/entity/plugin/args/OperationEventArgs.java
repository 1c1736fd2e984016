/*
 * Stand-in of the host platform (not its real code): what every hook of an operation receives,
 * the same bill objects in each hook and the operation key.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationEventArgs {
    private final DynamicObject[] dataEntities;
    private final String operationKey;

    protected OperationEventArgs(DynamicObject[] dataEntities, String operationKey) {
        this.dataEntities = dataEntities;
        this.operationKey = operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
