/*
 * Small replacement of the sister module's helper (not its real code): the error text of an
 * operation result.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OrderOpUtils {
    /** The result's message followed by the message of each error, without separators. */
    public static String getErrDetail(OperationResult result) {
        StringBuilder detail = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            detail.append(info.getMessage());
        }
        return detail.toString();
    }
}
