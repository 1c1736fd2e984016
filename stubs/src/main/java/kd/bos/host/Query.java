/*
 * Stand-in of the host platform (not its real code): evaluates select lists and QFilters on the
 * in-memory store. A query gives one flat row per row of the deepest entry that its select, filter
 * or order touches, header values repeated; reference columns come back as ids, "ref.field"
 * follows the reference; "=", "!=" and "in" compare numbers by value.
 */
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private Query() {
    }

    /** A field path split into the entries it passes through and the rest, read on the deepest row. */
    private static final class Field {
        private final List<String> entries = new ArrayList<>();
        private String rest;

        private Field(String entity, String path) {
            DynamicObjectType type = MainEntityType.of(entity);
            String[] parts = path.trim().split("\\.");
            int i = 0;
            while (i < parts.length && type.isEntry(parts[i])) {
                entries.add(parts[i]);
                type = type.entryType(parts[i++]);
            }
            rest = i == parts.length ? "id" : String.join(".", Arrays.asList(parts).subList(i, parts.length));
        }

        private Object read(DynamicObject[] context) {
            return value(navigate(context[entries.size()], rest));
        }
    }

    /** The flat rows: select keys (as written or aliased) to values, in store order, then sorted. */
    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy) {
        Map<String, Field> columns = new LinkedHashMap<>();
        for (String item : select.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+|\\s+");
            columns.put(parts[parts.length - 1], new Field(entity, parts[0]));
        }
        List<Field> all = new ArrayList<>(columns.values());
        Field order = null;
        boolean descending = false;
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first word of orderBy is read, so a single sort column is honored, whereas
            // the platform's order-by text can list several comma-separated columns.
            String[] parts = orderBy.trim().split("\\s+");
            order = new Field(entity, parts[0]);
            descending = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            all.add(order);
        }
        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject[] context : contexts(entity, filters, all)) {
            Map<String, Object> row = new LinkedHashMap<>();
            columns.forEach((key, field) -> row.put(key, field.read(context)));
            matched.add(new Object[] {row, order == null ? null : order.read(context)});
        }
        if (order != null) {
            Comparator<Object[]> byOrder = (a, b) -> compare(a[1], b[1]);
            matched.sort(descending ? byOrder.reversed() : byOrder);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] item : matched) {
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) item[0];
            rows.add(row);
        }
        return rows;
    }

    /** The stored records that hold at least one row matching the filters. */
    public static List<DynamicObject> records(String entity, QFilter[] filters) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject[] context : contexts(entity, filters, Collections.emptyList())) {
            if (records.isEmpty() || records.get(records.size() - 1) != context[0]) {
                records.add(context[0]);
            }
        }
        return records;
    }

    /** Each matching context: the record, then one row of each entry down to the deepest touched. */
    private static List<DynamicObject[]> contexts(String entity, QFilter[] filters, List<Field> fields) {
        List<Field> all = new ArrayList<>(fields);
        List<QFilter> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                flatten(filter, conditions);
            }
        }
        List<Field> conditionFields = new ArrayList<>();
        for (QFilter condition : conditions) {
            conditionFields.add(new Field(entity, condition.getProperty()));
        }
        all.addAll(conditionFields);
        List<String> deepest = new ArrayList<>();
        for (Field field : all) {
            if (field.entries.size() > deepest.size()) {
                deepest = field.entries;
            }
        }
        List<DynamicObject[]> contexts = new ArrayList<>();
        for (DynamicObject record : Store.records(entity)) {
            expand(new DynamicObject[] {record}, deepest, contexts);
        }
        List<DynamicObject[]> matched = new ArrayList<>();
        for (DynamicObject[] context : contexts) {
            boolean ok = true;
            for (int i = 0; ok && i < conditions.size(); i++) {
                ok = test(conditionFields.get(i).read(context), conditions.get(i).getCP(), conditions.get(i).getValue());
            }
            if (ok) {
                matched.add(context);
            }
        }
        return matched;
    }

    private static void flatten(QFilter filter, List<QFilter> into) {
        if (filter != null) {
            into.add(filter);
            for (QFilter and : filter.getAnds()) {
                flatten(and, into);
            }
        }
    }

    private static void expand(DynamicObject[] context, List<String> entries, List<DynamicObject[]> into) {
        if (context.length > entries.size()) {
            into.add(context);
            return;
        }
        Object rows = context[context.length - 1].values().get(entries.get(context.length - 1));
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                DynamicObject[] next = Arrays.copyOf(context, context.length + 1);
                next[context.length] = row;
                expand(next, entries, into);
            }
        }
    }

    /** Follows a dotted path without changing the stored object; references resolve from the store. */
    static Object navigate(DynamicObject object, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = object.values().containsKey(head) || !head.endsWith("_id") ? object.values().get(head)
                : value(object.values().get(head.substring(0, head.length() - 3)));
        if (dot < 0 || value == null) {
            return value;
        }
        DynamicObject next = null;
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            next = ref.isPlaceholder() && Store.stored(ref.getPkValue()) != null ? Store.stored(ref.getPkValue()) : ref;
        } else if (!(value instanceof DynamicObjectCollection)) {
            next = Store.stored(value);
        }
        return next == null ? null : navigate(next, path.substring(dot + 1));
    }

    /** A reference reads as its id. */
    static Object value(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean test(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(actual, expected);
            case "!=":
            case "<>":
                return !same(actual, expected);
            case "in":
                for (Object item : items(expected)) {
                    if (same(actual, item)) {
                        return true;
                    }
                }
                return false;
            default:
                // Only "=", "!=", "<>" and "in" are evaluated here, and any other operator throws,
                // whereas the platform's queries also accept comparisons such as ">", "<" and
                // "like".
                throw new UnsupportedOperationException("comparison not supported by the stand-in: " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    /** Numbers, numeric text and booleans compare by value; an empty text equals null. */
    private static Object normal(Object value) {
        value = value(value);
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return null;
            }
            return NUMBER.matcher(text).matches() ? new BigDecimal(text) : text;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }

    static boolean same(Object a, Object b) {
        Object x = normal(a);
        Object y = normal(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return x.toString().equals(y.toString());
    }

    private static int compare(Object a, Object b) {
        Object x = normal(a);
        Object y = normal(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        return x.toString().compareTo(y.toString());
    }

    /** The rows as a DataSet: a cursor that can also be iterated. */
    public static DataSet dataSet(List<Map<String, Object>> rows) {
        return new ListDataSet(rows);
    }

    private static final class ListDataSet implements DataSet {
        private final List<Map<String, Object>> rows;
        private int position;

        private ListDataSet(List<Map<String, Object>> rows) {
            this.rows = rows;
        }

        @Override
        public boolean hasNext() {
            return position < rows.size();
        }

        @Override
        public Row next() {
            return new MapRow(rows.get(position++));
        }

        @Override
        public Iterator<Row> iterator() {
            return new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return ListDataSet.this.hasNext();
                }

                @Override
                public Row next() {
                    return ListDataSet.this.next();
                }
            };
        }

        @Override
        public DataSet top(int n) {
            return new ListDataSet(rows.subList(position, Math.min(rows.size(), position + n)));
        }

        @Override
        public DataSet copy() {
            return new ListDataSet(rows.subList(position, rows.size()));
        }

        @Override
        public void close() {
            position = rows.size();
        }
    }

    private static final class MapRow implements Row {
        private final Map<String, Object> values;

        private MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public String getString(String key) {
            Object value = values.get(key);
            return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }

        @Override
        public Long getLong(String key) {
            Object value = normal(values.get(key));
            return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).longValue() : Long.valueOf(value.toString());
        }

        @Override
        public BigDecimal getBigDecimal(String key) {
            Object value = normal(values.get(key));
            return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }

        @Override
        public Boolean getBoolean(String key) {
            Object value = normal(values.get(key));
            return value instanceof BigDecimal ? ((BigDecimal) value).signum() != 0 : Boolean.valueOf(String.valueOf(value));
        }

        @Override
        public Date getDate(String key) {
            Object value = values.get(key);
            return value == null || value instanceof Date ? (Date) value : toDynamic().getDate(key);
        }

        private DynamicObject toDynamic() {
            DynamicObject object = new DynamicObject(new DynamicObjectType("row"));
            object.values().putAll(values);
            return object;
        }
    }
}
