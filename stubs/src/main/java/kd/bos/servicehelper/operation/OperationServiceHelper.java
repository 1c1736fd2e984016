/*
 * Stand-in of the host platform (not its real code): runs an operation through the plug-ins and
 * validators bound to it in metadata.json (kd.bos.host.Operations).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return Operations.run(operationKey, entity, null, pks, option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.run(operationKey, entity, dataEntities, null, option);
    }
}
