/*
 * Small replacement of the sister module's helper (not its real code): registers a service call
 * of the distributed (eventually consistent) transaction. The named services run elsewhere, so
 * the call goes to the journal once the current transaction commits, and not at all if it rolls
 * back. Its arguments are taken as they are at registration.
 */
package kd.bd.mpdm.common.dtx;

import java.util.List;

import kd.bos.host.Journal;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.kdtx.common.CommonParam;

public class KDTXUtils {
    public static void executeEC(String bizFormId, String bizOpKey, String cloudId, String appId, String serviceCloud, String serviceClass,
            String entityName, List<String> billnos, CommonParam param, String bizId, boolean tied) {
        Object[] args = {bizFormId, bizOpKey, cloudId, appId, serviceCloud, entityName, Json.plain(billnos), Json.plain(param), bizId, tied};
        Store.afterCommit(() -> Journal.record("KDTXUtils.executeEC " + serviceClass, args));
    }
}
