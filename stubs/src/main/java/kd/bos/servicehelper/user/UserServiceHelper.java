/*
 * Stand-in of the host platform (not its real code): the signed-in user, as the request context
 * knows it.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
