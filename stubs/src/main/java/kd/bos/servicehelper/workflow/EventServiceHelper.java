/*
 * Stand-in of the host platform (not its real code): business events go to subscribers that run
 * elsewhere, so each event is recorded in the journal (kd.bos.host.Journal).
 */
package kd.bos.servicehelper.workflow;

import kd.bos.host.Journal;

public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String variables) {
        Journal.record("EventServiceHelper.triggerEventSubscribe", eventNumber, variables);
    }
}
