/*
 * Stand-in of the host platform (not its real code): conversion metadata.
 */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {
    public static TableDefine loadTableDefine(Long tableId) {
        return TableDefine.byId(tableId);
    }
}
