/*
 * Stand-in of the host platform (not its real code): loads whole bills from the in-memory store
 * as copies, which the caller may change and save back.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Query.records(entity, filters).stream().map(record -> Store.copy(record, false)).toArray(DynamicObject[]::new);
    }

    /** The first matching bill, whole, or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> records = Query.records(entity, filters);
        return records.isEmpty() ? null : Store.copy(records.get(0), false);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject record : Query.records(entity, filters)) {
            byPk.put(record.getPkValue(), Store.copy(record, false));
        }
        return byPk;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }
}
