/*
 * Stand-in of the host platform (not its real code): writes bills straight to the in-memory store,
 * without operation plug-ins, or runs the save operation (kd.bos.host.Operations).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.save(dataEntity);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.run("save", entity, dataEntities, null, option);
    }
}
