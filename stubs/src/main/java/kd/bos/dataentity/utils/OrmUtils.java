/*
 * Stand-in of the host platform (not its real code): deep copies of data objects.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.host.Store;

public class OrmUtils {
    /** A deep copy whose entry rows are copies too; with clearPk the copy and its rows have no ids. */
    public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = Store.copy((DynamicObject) dataEntity, false);
        if (clearPk) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject object) {
        object.values().remove("id");
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(OrmUtils::clearIds);
            }
        }
    }
}
