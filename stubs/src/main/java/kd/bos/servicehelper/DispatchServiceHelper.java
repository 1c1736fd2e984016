/*
 * Stand-in of the host platform (not its real code): a call to a service that runs elsewhere. The
 * call goes to the journal (kd.bos.host.Journal); the answer is an empty list, which a caller that
 * reads errors back takes as "no errors".
 */
package kd.bos.servicehelper;

import java.util.ArrayList;

import kd.bos.host.Journal;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Journal.record(cloudId + "." + appId + "." + serviceName + "." + methodName, args);
        return new ArrayList<String>();
    }
}
