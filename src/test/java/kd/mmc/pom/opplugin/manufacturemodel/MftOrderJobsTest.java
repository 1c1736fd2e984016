/*
 * Exercises pom_mftorder operations: the submit check that asks for a supplyrule when entrustdept
 * differs from org, what save recomputes, fills in and deletes, and how issue sends released rows
 * to the integration flow or refuses them. Each test loads its own data through Scenario and reads
 * results back from Store and Journal.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

class MftOrderJobsTest {
    @Test
    void supplyRuleIsRequiredWhenTheEntrustingOrgDiffers() {
        Scenario.load("""
                {"pom_mftorder": [
                  {"id": 1000, "billstatus": "A", "org": {"id": 1}, "entrustdept": {"id": 2},
                   "treeentryentity": [{"id": 101, "supplyrule": ""}, {"id": 102, "supplyrule": "A"}]},
                  {"id": 2000, "billstatus": "A", "org": {"id": 1}, "entrustdept": {"id": 1},
                   "treeentryentity": [{"id": 201}]}]}""");
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pom_mftorder", new Object[] {1000L, 2000L}, null);
        // Only bill 1000 fails, for row 101's empty supplyrule. Bill 2000's entrustdept equals its
        // org, so its row 201 needs none.
        assertEquals("1000:委托组织有值且与生产组织不一致时，供应规则必填。\n", Scenario.errors(result));
        assertEquals(List.of(2000L), result.getSuccessPkIds());
        assertEquals("A", Store.load("pom_mftorder", 1000L).getString("billstatus"));
        assertEquals("B", Store.load("pom_mftorder", 2000L).getString("billstatus"));
    }

    @Test
    void saveRecomputesUnreportQtyDeletesChildOrdersAndFillsFromTheVersion() {
        Scenario.load("""
                {"pdm_manuversion": [{"id": 300, "workcenter": {"id": 400}, "person": {"id": 500}}],
                 "pom_mftorder": [
                  {"id": 1000, "billstatus": "A", "treeentryentity": [{"id": 101}, {"id": 102}, {"id": 103}]},
                  {"id": 3000, "billstatus": "A", "treeentryentity": [{"id": 301, "bizsourceentryid": 102}]}],
                 "om_mftorder": [
                  {"id": 4000, "billstatus": "A", "treeentryentity": [{"id": 401, "bizsourceentryid": 102}, {"id": 402, "bizsourceentryid": 999}]}]}""");
        // The saved bill drops row 102 and keeps 101 and 103 of the three stored rows of order
        // 1000.
        DynamicObject order = Scenario.bill("pom_mftorder", """
                {"id": 1000, "billstatus": "A", "treeentryentity": [
                  {"id": 101, "qty": 10, "reportqty": 7, "repairqty": 2, "manuversion": {"id": 300}},
                  {"id": 103, "qty": 10, "reportqty": 12}]}""");
        OperationResult result = OperationServiceHelper.executeOperate("save", "pom_mftorder", new DynamicObject[] {order}, null);
        assertEquals("", Scenario.errors(result));
        DynamicObjectCollection rows = Store.load("pom_mftorder", 1000L).getDynamicObjectCollection("treeentryentity");
        // Row 101 gives 10 − 7 + 2 = 5 from qty, reportqty and repairqty; row 103 would give 10 −
        // 12 = −2 and is held at 0.
        assertEquals(0, new BigDecimal("5").compareTo(rows.get(0).getBigDecimal("unreportqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("unreportqty")));
        // Dropping row 102 removes what was built from it. Order 3000, whose only row came from
        // 102, is gone, and om_mftorder 4000 loses row 401 but keeps row 402, which comes from the
        // unrelated 999.
        assertNull(Store.load("pom_mftorder", 3000L));
        DynamicObjectCollection omRows = Store.load("om_mftorder", 4000L).getDynamicObjectCollection("treeentryentity");
        assertEquals(1, omRows.size());
        assertEquals(402L, omRows.get(0).getLong("id"));
        DynamicObject first = order.getDynamicObjectCollection("treeentryentity").get(0);
        // workcenter and scheduler come from manuversion 300's workcenter and person, and are set
        // on the passed bill object itself.
        assertEquals(400L, first.get("workcenter"));
        assertEquals(500L, first.get("scheduler"));
    }

    @Test
    void issueSendsReleasedRowsInBatchesOfAHundred() {
        StringBuilder rows = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        // 150 released rows in order 1000 plus row 201 in order 2000 give 151 entry ids.
        for (int i = 1; i <= 150; i++) {
            rows.append(i > 1 ? "," : "").append("{\"id\": ").append(i).append(", \"planstatus\": \"C\"}");
            ids.append(i > 1 ? "," : "").append(i);
        }
        Scenario.load("{\"pom_mftorder\": [{\"id\": 1000, \"billstatus\": \"C\", \"treeentryentity\": [" + rows
                + "]}, {\"id\": 2000, \"billstatus\": \"C\", \"treeentryentity\": [{\"id\": 201, \"planstatus\": \"C\"}]}]}");
        OperationResult result = OperationServiceHelper.executeOperate("issue", "pom_mftorder", new Object[] {1000L, 2000L},
                Scenario.option("entryids", "[" + ids + ",201]"));
        assertEquals(List.of(1000L, 2000L), result.getSuccessPkIds());
        List<Map<String, Object>> calls = Journal.entries();
        assertEquals(2, calls.size());
        assertEquals("isc.iscb.IscFlowService.execute", calls.get(0).get("call"));
        // Batches hold 100 ids and cross bill boundaries: the first call takes 1 to 100, and the
        // second takes the remaining 50 of order 1000 plus 201 from order 2000.
        assertEquals(List.of("MMC_POM_PROC_MFTORDER2MES", List.of(Map.of("entryid", range(1, 100, "")))), calls.get(0).get("args"));
        assertEquals(List.of("MMC_POM_PROC_MFTORDER2MES", List.of(Map.of("entryid", range(101, 150, ", 201")))), calls.get(1).get("args"));
    }

    /**
     * Builds the text form of a run of ids, with tail placed before the closing bracket;
     * range(101, 150, ", 201") gives "[101, 102, …, 150, 201]".
     */
    private static String range(int from, int to, String tail) {
        StringBuilder text = new StringBuilder("[");
        for (int i = from; i <= to; i++) {
            text.append(i > from ? ", " : "").append(i);
        }
        return text.append(tail).append(']').toString();
    }

    @Test
    void issueRefusesARowThatIsNotReleased() {
        Scenario.load("""
                {"pom_mftorder": [{"id": 1000, "billstatus": "C", "treeentryentity": [
                  {"id": 10, "seq": 1, "planstatus": "C"}, {"id": 11, "seq": 2, "planstatus": "B"}, {"id": 12, "seq": 3, "planstatus": "A"}]}]}""");
        OperationResult result = OperationServiceHelper.executeOperate("issue", "pom_mftorder", new Object[] {1000L},
                Scenario.option("entryids", "[10,11,12]"));
        assertFalse(result.isSuccess());
        // Rows 2 and 3 (planstatus B and A) share one message joined by a full-width comma. Row 1
        // being released does not let the bill through, and nothing is sent.
        assertEquals("1000:第“2，3”行分录的“计划状态”必须为“已下达”才能下发。\n", Scenario.errors(result));
        assertEquals(List.of(), Journal.entries());
    }
}
