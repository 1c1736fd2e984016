/*
 * Stand-in of the host platform (not its real code): loads whole bills from the in-memory store
 * as copies, which the caller may change and save back.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Query.records(entity, filters).stream().map(record -> Store.copy(record, false)).toArray(DynamicObject[]::new);
    }
}
