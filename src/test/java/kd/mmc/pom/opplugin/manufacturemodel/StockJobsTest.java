/*
 * Exercises submit, audit and unaudit of pom_mftstock component lists against two production
 * orders, process plans (sfc_manftech) and five lists. load fills the store with these records,
 * substituting one bill status for every $S in the lists. run applies an operation to all five
 * list ids. operations reads back the process-plan operation each list row was linked to. Each
 * test starts with its own Scenario.load, so the tests depend only on the records that call
 * writes.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

/** Component list jobs: submit, audit (check and copy of operation data), unaudit. */
class StockJobsTest {
    /** MO-1 audited (row 102 closed), MO-2 only submitted; process plans of rows 101 (audited and not) and 102. */
    private static void load(String status, String lists) {
        // The $S replacement covers the whole JSON, but only the list records contain the marker.
        // MO-1 (status C) has row 101 open and row 102 closed. MO-2 is only submitted. Row 101 has
        // an audited plan (7001) and an unaudited plan (7002), both holding operations keyed by
        // oprparent and oprno.
        Scenario.load(("""
                {"pom_mftorder": [
                  {"id": 1000, "billno": "MO-1", "billstatus": "C", "treeentryentity": [
                    {"id": 101, "entryseq": 1, "bizstatus": "A"}, {"id": 102, "entryseq": 2, "bizstatus": "C"}]},
                  {"id": 2000, "billno": "MO-2", "billstatus": "B", "treeentryentity": [{"id": 201, "bizstatus": "A"}]}],
                 "sfc_manftech": [
                  {"id": 7001, "billstatus": "C", "mftentryseq": {"id": 101}, "oprentryentity": [
                    {"id": 7201, "oprparent": "1", "oprno": "0010"}, {"id": 7202, "oprparent": "1", "oprno": "0020"},
                    {"id": 7203, "oprparent": "2", "oprno": "0010"}]},
                  {"id": 7002, "billstatus": "B", "mftentryseq": {"id": 101}, "oprentryentity": [
                    {"id": 7211, "oprparent": "1", "oprno": "0020"}, {"id": 7213, "oprparent": "2", "oprno": "0010"}]}],
                 "pom_mftstock": [""" + lists + "]}").replace("$S", status));
    }

    /**
     * 5001 is a procedure-type list on row 101 with three rows. 5002 is a non-procedure list on
     * the same row. 5003 hangs on closed row 102. 5004 has no order row. 5005 hangs on row 201 of
     * unaudited MO-2.
     */
    private static final String LISTS = """
            {"id": 5001, "billstatus": "$S", "orderentryid": {"id": 101}, "transactiontypeid": {"id": 9001, "isprocedure": true},
             "stockentry": [{"id": 5101, "processseq": "1", "oprno": "0020"}, {"id": 5102, "processseq": "2", "oprno": "0010"},
                            {"id": 5103, "processseq": "3", "oprno": "0010"}]},
            {"id": 5002, "billstatus": "$S", "orderentryid": {"id": 101}, "transactiontypeid": {"id": 9002, "isprocedure": false},
             "stockentry": [{"id": 5201, "processseq": "1", "oprno": "0010"}]},
            {"id": 5003, "billstatus": "$S", "orderentryid": {"id": 102}, "transactiontypeid": {"id": 9003}},
            {"id": 5004, "billstatus": "$S", "transactiontypeid": {"id": 9004}},
            {"id": 5005, "billstatus": "$S", "orderentryid": {"id": 201}, "transactiontypeid": {"id": 9005}}""";

    /**
     * The option strings go unchanged to Scenario.option; the tests pass them as a name followed
     * by a value.
     */
    private static OperationResult run(String operation, String... option) {
        return OperationServiceHelper.executeOperate(operation, "pom_mftstock", new Object[] {5001L, 5002L, 5003L, 5004L, 5005L},
                Scenario.option(option));
    }

    /**
     * Returns, in row order, the manftechentryid of each stockentry row of the list; the tests
     * expect null where no operation was matched.
     */
    private static List<Object> operations(long list) {
        DynamicObjectCollection rows = Store.load("pom_mftstock", list).getDynamicObjectCollection("stockentry");
        return rows.stream().map(row -> row.get("manftechentryid")).toList();
    }

    @Test
    void submitRefusesAMissingOrClosedUpstreamRow() {
        // Submit is expected to check only that the order row exists and is not closed. 5005
        // therefore passes even though MO-2 is unaudited.
        load("A", LISTS);
        OperationResult result = run("submit");
        assertEquals("5003:上游工单（MO-1）的业务状态为“关闭”，提交失败。\n5004:对应工单不存在，提交失败。\n", Scenario.errors(result));
        assertEquals(List.of(5001L, 5002L, 5005L), result.getSuccessPkIds());
    }

    @Test
    void auditCopiesTheOperationsOfTheAuditedProcessPlanOntoProcedureLists() {
        load("B", LISTS);
        OperationResult result = run("audit");
        assertEquals(List.of(5001L, 5002L), result.getSuccessPkIds());
        // Trace for 5001: row (1, 0020) matches 7202 and row (2, 0010) matches 7203 in audited
        // plan 7001. Row (3, 0010) has no plan group 3, so it stays null. Unaudited plan 7002 also
        // holds (1, 0020) as 7211 but is not used.
        assertEquals(Arrays.asList(7202L, 7203L, null), operations(5001L));
        // 5002's transaction type is not a procedure type, so its single row gets no operation.
        assertEquals(Collections.singletonList(null), operations(5002L));
        assertEquals("C", Store.load("pom_mftstock", 5002L).getString("billstatus"));
    }

    @Test
    void auditRefusesAMissingUnauditedOrClosedOrderUnlessAutoAudited() {
        load("B", LISTS);
        // Audit also demands an audited order, which rejects 5005 on top of the closed and missing
        // cases.
        assertEquals("5003:上游工单（MO-1）的单据状态不为“已审核”或业务状态为“关闭”，审核失败。\n5004:对应工单不存在，审核失败。\n"
                + "5005:上游工单（MO-2）的单据状态不为“已审核”或业务状态为“关闭”，审核失败。\n", Scenario.errors(run("audit")));
        // Marking type 9005 with isauditstock and passing autoaudit "1" is expected to let 5005
        // through despite unaudited MO-2.
        load("B", LISTS.replace("{\"id\": 9005}", "{\"id\": 9005, \"isauditstock\": true}"));
        assertEquals(List.of(5001L, 5002L, 5005L), run("audit", "autoaudit", "1").getSuccessPkIds());
    }

    @Test
    void unauditRefusesWhileTheUpstreamRowIsNotNormal() {
        // 5003 and 5005 both come from the closed row 102.
        load("C", LISTS.replace("\"transactiontypeid\": {\"id\": 9004}", "\"orderentryid\": {\"id\": 201}").replace("{\"id\": 201}, \"transactiontypeid\": {\"id\": 9005}",
                "{\"id\": 102}, \"transactiontypeid\": {\"id\": 9005}"));
        // The replacements give 5004 order row 201 but drop its transaction type, and move 5005
        // onto row 102.
        OperationResult result = run("unaudit");
        // The missing-type error for 5004 is expected ahead of the row-status errors.
        assertEquals("5004:生产事务类型为空，请检查对应的工单。\n5003:工单（编号：MO-1；行号：2）的业务状态不为“正常”，不允许反审核。\n"
                + "5005:工单（编号：MO-1；行号：2）的业务状态不为“正常”，不允许反审核。\n", Scenario.errors(result));
        // Unauditing 5001, whose row 101 is normal, takes it back to status A.
        assertEquals("A", Store.load("pom_mftstock", 5001L).getString("billstatus"));
    }

    @Test
    void simpleOutsourcingOrdersAreCheckedByRowStatus() {
        // PO-1 is only submitted. Its row 301 has terminate status B, and its row 302 is normal in
        // both statuses. 5003 points at no order row.
        Scenario.load("""
                {"pm_om_purorderbill": [
                  {"id": 3000, "billno": "PO-1", "billstatus": "B", "billentry": [
                    {"id": 301, "rowclosestatus": "A", "rowterminatestatus": "B"}, {"id": 302, "rowclosestatus": "A", "rowterminatestatus": "A"}]}],
                 "pom_mftstock": [
                  {"id": 5001, "billstatus": "A", "orderentryid": {"id": 301}, "transactiontypeid": {"id": 9001}},
                  {"id": 5002, "billstatus": "A", "orderentryid": {"id": 302}, "transactiontypeid": {"id": 9001}},
                  {"id": 5003, "billstatus": "A", "transactiontypeid": {"id": 9001}}]}""");
        // The manuorder option names the outsourcing order entity as the upstream bill in place of
        // the production order.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pom_mftstock", new Object[] {5001L, 5002L, 5003L},
                Scenario.option("manuorder", "pm_om_purorderbill"));
        // 5002 on normal row 302 passes submit; 5001 and 5003 fail.
        assertEquals("5001:上游委外订单（PO-1）的“行关闭状态”或者“行终止状态”不等于“正常”，提交失败。\n5003:对应委外订单不存在，提交失败。\n",
                Scenario.errors(result));
        // Audit of 5002 still fails because PO-1's own status is B, not audited.
        result = OperationServiceHelper.executeOperate("audit", "pom_mftstock", new Object[] {5002L}, Scenario.option("manuorder", "pm_om_purorderbill"));
        assertEquals("5002:上游委外订单（PO-1）的单据状态不为“已审核”，审核失败。\n", Scenario.errors(result));
    }
}
