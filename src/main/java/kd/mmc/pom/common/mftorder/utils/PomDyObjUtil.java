/*
 * Reads ids from values that may be a loaded object or a bare id.
 */
package kd.mmc.pom.common.mftorder.utils;

import kd.mmc.pom.opplugin.botp.StockOutOwnerBotpPlugin;

public class PomDyObjUtil {
    /**
     * The "id" of a DynamicObject, or a Long as it is; null and any other type give null.
     */
    public static Long getDyObjId(Object dyObj) {
        return StockOutOwnerBotpPlugin.getDyObjId(dyObj);
    }

    /**
     * Whether the id names a record: neither null nor 0.
     */
    public static boolean isNotEmptyId(Long id) {
        return id != null && id != 0L;
    }
}
