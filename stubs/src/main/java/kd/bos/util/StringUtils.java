/*
 * Stand-in of the host platform (not its real code): string helpers.
 */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
