/*
 * Stand-in of the host platform (not its real code): the field keys a plug-in asks to have
 * loaded. The stand-in loads whole bills, so the keys are collected and nothing more.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
