/*
 * Stand-in of the host platform (not its real code): the context of the current request. The
 * current user is the first "bos_user" record in the store (id 0 when there is none).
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
        List<DynamicObject> users = Store.records("bos_user");
        return users.isEmpty() ? 0L : users.get(0).getLong("id");
    }

    public long getUserId() {
        return getCurrUserId();
    }
}
