/*
 * Stand-in of the host platform (not its real code): queries on the in-memory store, evaluated by
 * kd.bos.host.Query.
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Map<String, Object> values : Query.rows(entity, selectFields, filters, null)) {
            DynamicObject row = new DynamicObject(type);
            row.values().putAll(values);
            rows.add(row);
        }
        return rows;
    }

    /** The first flat row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.dataSet(Query.rows(entity, selectFields, filters, orderBy));
    }

    /** As the 5-argument form, the first top rows only; -1 gives all. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        java.util.List<Map<String, Object>> rows = Query.rows(entity, selectFields, filters, orderBy);
        return Query.dataSet(top < 0 || top >= rows.size() ? rows : rows.subList(0, top));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.records(entity, filters).isEmpty();
    }
}
