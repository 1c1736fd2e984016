/*
 * Stand-in of the host platform (not its real code): the target bills once built, and the source
 * fields read, keyed by field name.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs extends AfterFieldMappingEventArgs {
    private final Map<String, DynamicProperty> fldProperties;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetSet, Map<String, DynamicProperty> fldProperties) {
        super(targetSet);
        this.fldProperties = fldProperties;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
