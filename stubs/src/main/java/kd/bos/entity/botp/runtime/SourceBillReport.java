/*
 * Stand-in of the host platform (not its real code): the conversion report of one source bill.
 * Its text says "无异常" (no exception) when nothing failed, and lists the failures otherwise.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {
    private final Object billId;
    private final List<String> failMessages = new ArrayList<>();
    private final List<SourceRowReport> rowReports = new ArrayList<>();

    public SourceBillReport(Object billId) {
        this.billId = billId;
    }

    public List<String> getFailMessages() {
        return failMessages;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return rowReports;
    }

    @Override
    public String toString() {
        return "源单" + billId + "：" + (failMessages.isEmpty() ? "无异常" : String.join("；", failMessages));
    }
}
