/*
 * Stand-in of the host platform (not its real code): deletes records straight from the in-memory
 * store, without operation plug-ins.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Query.records(entity, filters)) {
            Store.delete(entity, record.getPkValue());
            count++;
        }
        return count;
    }
}
