/*
 * Stand-in of the host platform (not its real code): there are no language packs here, so the
 * given default text is the text.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
