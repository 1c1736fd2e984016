/*
 * Stand-in of the host platform (not its real code): the context of the current request. The
 * signed-in user is the "user" of the first "bos_currentuser" record in the store (a scenario
 * supplies it), 0 when there is none.
 */
package kd.bos.context;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        List<DynamicObject> records = Store.records("bos_currentuser");
        return records.isEmpty() ? 0L : records.get(0).getLong("user");
    }

    public long getUserId() {
        return getCurrUserId();
    }
}
