/*
 * Stand-in of the host platform (not its real code): the record of calls to services that run
 * elsewhere, each with its name and a plain copy of its arguments, for the example to print.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Journal {
    private static final List<Map<String, Object>> ENTRIES = new ArrayList<>();

    private Journal() {
    }

    public static synchronized void record(String call, Object... args) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("call", call);
        entry.put("args", Json.plain(Arrays.asList(args)));
        ENTRIES.add(entry);
    }

    public static synchronized List<Map<String, Object>> entries() {
        return new ArrayList<>(ENTRIES);
    }

    public static synchronized void reset() {
        ENTRIES.clear();
    }
}
