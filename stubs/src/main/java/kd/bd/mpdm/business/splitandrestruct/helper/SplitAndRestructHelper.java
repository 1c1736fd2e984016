/*
 * Small replacement of the sister module's helper (not its real code): the option under which code
 * runs operations on the bills it generates.
 */
package kd.bd.mpdm.business.splitandrestruct.helper;

import kd.bos.dataentity.OperateOption;

public class SplitAndRestructHelper {
    /** A fresh option on every call (callers add their own variables): rights granted, warnings and interactions ignored. */
    public static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        return option;
    }
}
