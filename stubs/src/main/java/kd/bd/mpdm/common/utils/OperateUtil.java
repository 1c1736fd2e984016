/*
 * Small replacement of the sister module's helper (not its real code): the error texts of an
 * operation result, grouped by the bill they belong to.
 */
package kd.bd.mpdm.common.utils;

import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperateUtil {
    /** Appends each error's message to the text kept for its bill's pk; texts already in the map are kept. */
    public static void genErrorMsgMap(OperationResult result, Map<Object, StringBuilder> idAndErrorMsg) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            idAndErrorMsg.computeIfAbsent(info.getPkValue(), pk -> new StringBuilder()).append(info.getMessage());
        }
    }
}
