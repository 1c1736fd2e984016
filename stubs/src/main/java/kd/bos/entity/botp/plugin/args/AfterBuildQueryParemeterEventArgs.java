/*
 * Stand-in of the host platform (not its real code): lets a conversion plug-in ask for source
 * fields beyond those the rule maps. The stand-in reads every source field, so the names are
 * only collected.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }
}
