/*
 * Small replacement of the sister module's helper (not its real code): null-safe equality of two
 * references (by primary key) and of two texts (null reads as "").
 */
package kd.bd.mpdm.common.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CommonUtils {
    public static boolean isEqualsDynamicObject(DynamicObject a, DynamicObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(Store.key(a.getPkValue()), Store.key(b.getPkValue()));
    }

    public static boolean isEqualsString(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }
}
