/*
 * Stand-in of the host platform (not its real code): null-safe object helpers.
 */
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof String && ((String) value).isEmpty();
    }
}
