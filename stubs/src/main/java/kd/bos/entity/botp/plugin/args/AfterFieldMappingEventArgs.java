/*
 * Stand-in of the host platform (not its real code): the target bills after field mapping.
 */
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
    private final ExtendedDataEntitySet targetSet;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetSet) {
        this.targetSet = targetSet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetSet;
    }
}
