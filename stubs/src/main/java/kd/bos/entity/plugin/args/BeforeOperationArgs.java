/*
 * Stand-in of the host platform (not its real code): the arguments of one operation hook.
 */
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationEventArgs {
    private final List<ExtendedDataEntity> selectedRows;

    public BeforeOperationArgs(DynamicObject[] dataEntities, String operationKey, List<ExtendedDataEntity> selectedRows) {
        super(dataEntities, operationKey);
        this.selectedRows = selectedRows;
    }

    /** The bills the operation runs on, as the user selected them. */
    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }
}
