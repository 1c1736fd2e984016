/*
 * Stand-in of the host platform (not its real code): the signed-in user, read from the store:
 * the "user" of the first "bos_currentuser" record (a scenario supplies it), 0 when there is none.
 */
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        List<DynamicObject> records = Store.records("bos_currentuser");
        return records.isEmpty() ? 0L : records.get(0).getLong("user");
    }
}
