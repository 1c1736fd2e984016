/*
 * Small replacement of the sister module's helper (not its real code): a JSON array of ids as a
 * list of Long (numbers and numeric texts alike); null or blank text gives an empty list.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
    public static List<Long> jsonToList(String json) {
        List<Long> ids = new ArrayList<>();
        if (json != null && !json.trim().isEmpty()) {
            for (Object item : JSON.parseArray(json)) {
                ids.add(item instanceof Number ? ((Number) item).longValue() : Long.valueOf(item.toString().trim()));
            }
        }
        return ids;
    }
}
