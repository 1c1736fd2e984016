/*
 * Stand-in of the host platform (not its real code): loads whole bills from the in-memory store
 * as copies, which the caller may change and save back.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * selectProperties is ignored in this stub, so every field of each matching bill comes back,
     * unlike the platform, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Query.records(entity, filters).stream().map(record -> Store.copy(record, false)).toArray(DynamicObject[]::new);
    }

    /** The stored bills of these pks, whole, each once; pks that name nothing are left out. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return java.util.Arrays.stream(pks).map(Store::key).distinct().map(pk -> Store.load(type.getName(), pk)).filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MainEntityType.of(entity));
    }

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        BusinessDataReader.loadRefence(dataEntities, type);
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

    /**
     * selectProperties is ignored here as well, whereas the platform loads only the listed fields.
     */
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
