/*
 * Stand-in of the host platform (not its real code): what to convert, and by which rule.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String sourceEntityNumber;
    private String ruleId;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final Map<String, String> customParams = new LinkedHashMap<>();

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    /** The rule names the target entity, so the stand-in keeps only the rule. */
    public void setTargetEntityNumber(String targetEntityNumber) {
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void setHasRight(boolean hasRight) {
    }

    public void setBuildConvReport(boolean buildConvReport) {
    }

    /** Host side: the source entity. */
    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    /** Host side: the rule. */
    public String getRuleId() {
        return ruleId;
    }

    /** Host side: the selection. */
    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    /** Host side: the variables the conversion plug-ins read from their option. */
    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
