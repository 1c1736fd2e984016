/*
 * Stand-in of the host platform (not its real code): the outcome of a push, with the target
 * bills built (not saved) and one report per source bill.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return message == null && billReports.stream().allMatch(report -> report.getFailMessages().isEmpty());
    }

    public String getMessage() {
        return message;
    }

    /** Host side: fails the whole push. */
    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return targets;
    }

    /** Host side: the target bills. */
    public List<DynamicObject> getTargets() {
        return targets;
    }
}
