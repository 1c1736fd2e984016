/*
 * Reads ids from values that may be a loaded object or a bare id.
 */
package kd.mmc.pom.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class PomDyObjUtil {
    /**
     * The "id" of a DynamicObject, or a Long as it is; null and any other type give null.
     */
    public static Long getDyObjId(Object dyObj) {
        if (dyObj instanceof DynamicObject) {
            return ((DynamicObject) dyObj).getLong("id");
        }
        return dyObj instanceof Long ? (Long) dyObj : null;
    }

    /**
     * Whether the id names a record: neither null nor 0.
     */
    public static boolean isNotEmptyId(Long id) {
        return id != null && id != 0L;
    }
}
