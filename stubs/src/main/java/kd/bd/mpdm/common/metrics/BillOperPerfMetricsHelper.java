/*
 * Small replacement of the sister module's helper (not its real code): times a bill operation
 * from begin to end under a key and logs the elapsed time, the bill count and the outcome.
 */
package kd.bd.mpdm.common.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BillOperPerfMetricsHelper {
    private static final Log LOGGER = LogFactory.getLog(BillOperPerfMetricsHelper.class);
    private static final Map<String, Long> STARTS = new ConcurrentHashMap<>();

    public static void begin(String key, String entityName, String opKey) {
        STARTS.put(key, System.currentTimeMillis());
    }

    /** A key without a begin (an operation stopped before its work) logs nothing. */
    public static void end(String key, int count, boolean success) {
        Long start = key == null ? null : STARTS.remove(key);
        if (start != null) {
            LOGGER.info(String.format("%s: %d bills, %d ms, success %s", key, count, System.currentTimeMillis() - start, success));
        }
    }
}
