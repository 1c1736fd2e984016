/*
 * Stand-in of the host platform (not its real code): ids for new objects and entry rows, above
 * every id the in-memory store has seen.
 */
package kd.bos.id;

public class ID {
    private static long last;

    public static synchronized long genLongId() {
        return ++last;
    }

    /** Host side: notes an id in use, so that no new id repeats it. */
    public static synchronized void seen(long id) {
        last = Math.max(last, id);
    }

    /** Host side: starts the numbering again (an emptied store). */
    public static synchronized void reset() {
        last = 0;
    }
}
