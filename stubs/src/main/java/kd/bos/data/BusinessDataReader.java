/*
 * Stand-in of the host platform (not its real code): resolves the references of bills from the
 * in-memory store, in place.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object dataEntity : dataEntities) {
            DynamicObject object = (DynamicObject) dataEntity;
            for (Map.Entry<String, Object> entry : new ArrayList<>(object.values().entrySet())) {
                if (entry.getValue() instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) entry.getValue()).toArray(), type);
                } else if (entry.getValue() instanceof DynamicObject) {
                    object.getDynamicObject(entry.getKey());
                }
            }
        }
    }
}
