/*
 * Stand-in of the host platform (not its real code): named values of one entity type.
 * A value that is a DynamicObjectCollection is an entry; a value that is a DynamicObject, or an
 * id read through getDynamicObject, is a reference and resolves to the current record in the
 * in-memory store (kd.bos.host.Store). Getters convert the way the plug-ins expect: dotted paths
 * ("org.id"), the "<ref>_id" form, getLong of "" is 0, getBoolean of "1" is true.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** A reference read from the store or a scenario: it is replaced by the record it names on first use. */
    private boolean placeholder;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object value = values.get(key);
            return value instanceof DynamicObject && ((DynamicObject) value).placeholder ? getDynamicObject(key) : value;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            DynamicObject head = getDynamicObject(key.substring(0, dot));
            return head == null ? null : head.get(key.substring(dot + 1));
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && !values.containsKey(key)) {
            key = key.substring(0, key.length() - 3);
        }
        if (value instanceof DynamicObjectCollection) {
            type.entryType(key);
        } else {
            type.meet(key);
            value = type.typed(key, value);
        }
        values.put(key, value);
    }

    public DynamicObject getDynamicObject(String key) {
        if (!values.containsKey(key)) {
            Object value = get(key);
            return value instanceof DynamicObject ? (DynamicObject) value : resolve(value);
        }
        Object value = values.get(key);
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            if (!ref.placeholder) {
                return ref;
            }
            DynamicObject record = Store.find(ref.getPkValue());
            if (record == null) {
                ref.placeholder = false;
                return ref;
            }
            values.put(key, record);
            return record;
        }
        DynamicObject record = resolve(value);
        if (record != null) {
            values.put(key, record);
        }
        return record;
    }

    private static DynamicObject resolve(Object id) {
        return id == null || id instanceof DynamicObjectCollection ? null : Store.find(id);
    }

    /** Whether the property exists on this object's type: the type knows the keys its objects have met. */
    public boolean containsProperty(String key) {
        return type.hasKey(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.containsKey(key) || key.indexOf('.') < 0 ? values.get(key) : get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(key));
        values.put(key, rows);
        return rows;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** A decimal field that was never set reads as zero, as the platform's defaults do. */
    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    public Date getDate(String key) {
        Object value = get(key);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("not a date: " + text, ex);
        }
    }

    /** Host side: the raw values, references and entries as they are held. */
    public Map<String, Object> values() {
        return values;
    }

    /** Host side: a reference that names a record by its id, resolved on first use. */
    public static DynamicObject placeholder(DynamicObjectType type, Object id) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put("id", id);
        ref.placeholder = true;
        return ref;
    }

    /** Host side: whether this reference has not been resolved yet. */
    public boolean isPlaceholder() {
        return placeholder;
    }

    /** Host side: marks a reference given with its own values, to be resolved on first use. */
    public void markPlaceholder() {
        placeholder = true;
    }
}
