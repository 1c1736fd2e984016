/*
 * Stand-in of the host platform (not its real code): conversion by a rule of metadata.json
 * (kd.bos.host.Conversion).
 */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.host.Conversion;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Conversion.push(args);
    }
}
