/*
 * Stand-in of the host platform (not its real code): string helpers of the data-entity layer.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    /** Null-safe: two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
