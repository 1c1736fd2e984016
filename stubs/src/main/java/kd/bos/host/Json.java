/*
 * Stand-in of the host platform (not its real code): turns scenario JSON into data objects, and
 * data objects and results into plain values for printing. In a record, an array is an entry, an
 * object is a reference (usually {"id": n}), a whole number is a Long for "id", "seq" and keys
 * ending in "id" and a BigDecimal otherwise.
 */
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;

public final class Json {
    private Json() {
    }

    /** Saves every record of the data section (entity name to array of records) into the store. */
    public static void load(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object record : data.getJSONArray(entity)) {
                Store.save(toObject(MainEntityType.of(entity), (JSONObject) record));
            }
        }
    }

    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    rows.add(toObject(rows.getRowType(), (JSONObject) row));
                }
                continue;
            }
            if (value instanceof JSONObject) {
                DynamicObject ref = toObject(new DynamicObjectType(key), (JSONObject) value);
                ref.markPlaceholder();
                value = ref;
            } else if (value instanceof Integer || value instanceof Long) {
                String lower = key.toLowerCase();
                value = lower.endsWith("id") || "seq".equals(lower) ? (Object) ((Number) value).longValue() : new BigDecimal(value.toString());
                if ("id".equals(lower)) {
                    ID.seen((Long) value);
                }
            }
            object.set(key, value);
        }
        return object;
    }

    /** A plain copy for printing: objects become maps, references their ids, dates text. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).values().forEach((key, item) -> map.put(key,
                    item instanceof DynamicObject ? plain(((DynamicObject) item).getPkValue()) : plain(item)));
            return map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof Collection || value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                ((Collection<?>) value).forEach(item -> list.add(plain(item)));
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(plain(Array.get(value, i)));
                }
            }
            return list;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        return value.toString();
    }
}
