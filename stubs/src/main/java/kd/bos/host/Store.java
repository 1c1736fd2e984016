/*
 * Stand-in of the host platform (not its real code): the in-memory database behind the service
 * helpers. Records are kept per entity as deep copies with their references reduced to ids, so a
 * reference read later resolves to the current record. Ids are unique across the store. Writes
 * inside an operation's transaction are undone when it rolls back; a nested transaction joins the
 * outer one, and writes inside TX.notSupported() are kept whatever the outer transaction does.
 */
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Set<String> WRITTEN = new LinkedHashSet<>();
    private static final Deque<Frame> FRAMES = new ArrayDeque<>();
    private static Map<Object, DynamicObject> index;

    private Store() {
    }

    /** A transaction (with the undo of its writes and the work that waits for its commit), or a TX.notSupported() block. */
    private static final class Frame {
        private final boolean transaction;
        private final List<Object[]> undo = new ArrayList<>();
        private final List<Runnable> afterCommit = new ArrayList<>();

        private Frame(boolean transaction) {
            this.transaction = transaction;
        }
    }

    public static synchronized void reset() {
        TABLES.clear();
        WRITTEN.clear();
        FRAMES.clear();
        index = null;
        ID.reset();
    }

    /** The key an id is stored under: numbers by value, anything else as text. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id instanceof Number ? (Object) ((Number) id).longValue() : id == null ? null : id.toString();
    }

    /** A copy of the record or entry row with this id, or null. */
    public static synchronized DynamicObject find(Object id) {
        DynamicObject found = stored(id);
        return found == null ? null : copy(found, false);
    }

    static synchronized DynamicObject stored(Object id) {
        if (index == null) {
            index = new HashMap<>();
            for (Map<Object, DynamicObject> table : TABLES.values()) {
                for (DynamicObject record : table.values()) {
                    indexRows(record);
                }
            }
        }
        Object key = key(id);
        return key == null ? null : index.get(key);
    }

    private static void indexRows(DynamicObject object) {
        Object key = key(object.getPkValue());
        if (key != null) {
            index.put(key, object);
        }
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    indexRows(row);
                }
            }
        }
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject record = TABLES.getOrDefault(entity, Collections.emptyMap()).get(key(id));
        return record == null ? null : copy(record, false);
    }

    /** The stored records of an entity, to be read and not changed. */
    public static synchronized List<DynamicObject> records(String entity) {
        return new ArrayList<>(TABLES.getOrDefault(entity, Collections.emptyMap()).values());
    }

    /** The entities that have records. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** The entities written since the store was filled or this was last cleared. */
    public static synchronized Set<String> written() {
        return WRITTEN;
    }

    /** Inserts or replaces the bill: a new bill or row gets an id (and a row its seq), set on the given object too. */
    public static synchronized void save(DynamicObject bill) {
        seeIds(bill);
        giveIds(bill);
        String entity = bill.getDataEntityType().getName();
        put(entity, key(bill.getPkValue()), copy(bill, true));
    }

    public static synchronized void delete(String entity, Object id) {
        if (TABLES.getOrDefault(entity, Collections.emptyMap()).containsKey(key(id))) {
            put(entity, key(id), null);
        }
    }

    private static void put(String entity, Object key, DynamicObject record) {
        Map<Object, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        Frame frame = FRAMES.peek();
        if (frame != null && frame.transaction) {
            frame.undo.add(new Object[] {entity, key, table.get(key)});
        }
        if (record == null) {
            table.remove(key);
        } else {
            table.put(key, record);
        }
        WRITTEN.add(entity);
        index = null;
    }

    private static void seeIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk instanceof Number) {
            ID.seen(((Number) pk).longValue());
        }
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    seeIds(row);
                }
            }
        }
    }

    private static void giveIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0) {
            object.set("id", ID.genLongId());
        }
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).get("seq") == null) {
                        rows.get(i).set("seq", i + 1);
                    }
                    giveIds(rows.get(i));
                }
            }
        }
    }

    /**
     * A deep copy; a reference not yet resolved stays so. Written copies keep a reference to a
     * stored record as its id only, and a reference to anything else with its own values.
     */
    public static DynamicObject copy(DynamicObject object, boolean forWrite) {
        DynamicObject copy = new DynamicObject(object.getDataEntityType());
        for (Map.Entry<String, Object> entry : object.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getRowType());
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row, forWrite));
                }
                value = rowsCopy;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (forWrite && ref.getPkValue() != null && stored(ref.getPkValue()) != null) {
                    value = DynamicObject.placeholder(ref.getDataEntityType(), ref.getPkValue());
                } else {
                    DynamicObject refCopy = copy(ref, forWrite);
                    if (forWrite) {
                        refCopy.markPlaceholder();
                    }
                    value = refCopy;
                }
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values().put(entry.getKey(), value);
        }
        if (object.isPlaceholder()) {
            copy.markPlaceholder();
        }
        return copy;
    }

    public static synchronized void begin() {
        FRAMES.push(new Frame(true));
    }

    /** Ends the innermost transaction: its writes join the transaction around it, if there is one. */
    public static void commit() {
        List<Runnable> due = new ArrayList<>();
        synchronized (Store.class) {
            Frame done = FRAMES.pop();
            Frame outer = FRAMES.peek();
            if (outer != null && outer.transaction) {
                outer.undo.addAll(done.undo);
                outer.afterCommit.addAll(done.afterCommit);
            } else {
                due.addAll(done.afterCommit);
            }
        }
        due.forEach(Runnable::run);
    }

    public static synchronized void rollback() {
        Frame done = FRAMES.pop();
        for (int i = done.undo.size() - 1; i >= 0; i--) {
            Object[] undo = done.undo.get(i);
            Map<Object, DynamicObject> table = TABLES.get((String) undo[0]);
            if (undo[2] == null) {
                table.remove(undo[1]);
            } else {
                table.put(undo[1], (DynamicObject) undo[2]);
            }
        }
        index = null;
    }

    /** Opens a block whose writes are kept even when the transaction around it rolls back. */
    public static synchronized void beginNotSupported() {
        FRAMES.push(new Frame(false));
    }

    public static synchronized void endNotSupported() {
        FRAMES.pop();
    }

    /** Runs the work once the current transaction commits, at once outside one, never if it rolls back. */
    public static void afterCommit(Runnable work) {
        synchronized (Store.class) {
            Frame frame = FRAMES.peek();
            if (frame != null && frame.transaction) {
                frame.afterCommit.add(work);
                return;
            }
        }
        work.run();
    }
}
