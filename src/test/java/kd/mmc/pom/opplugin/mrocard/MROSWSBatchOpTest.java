/*
 * Saving pom_mroswsbatch bills is expected to push one pom_mrosws sheet per order id listed in
 * orderids. Each sheet takes its order's equipment and copies every batch row with its
 * attachments. saveBatch loads three repair orders and saves the given batch together with a
 * second batch on order 7003 in a single call. When any listed order is missing, the push fails
 * and nothing of either batch is kept.
 */
package kd.mmc.pom.opplugin.mrocard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

class MROSWSBatchOpTest {
    /** Saves a batch bill on the given orders and a second one on order 7003. */
    private static OperationResult saveBatch(String orderids) {
        Scenario.load("""
                {"pom_mroorder": [{"id": 7001, "equipment": "E1"}, {"id": 7002, "equipment": "E2"}, {"id": 7003, "equipment": "E3"}]}""");
        // orderids is comma-separated text; the tests use it both with and without a space after
        // the comma.
        DynamicObject batch = Scenario.bill("pom_mroswsbatch", """
                {"orderids": "%s", "billentry": [
                  {"progroup": "G1", "workhours": 2, "attachment": [{"fbasedataid": {"id": 901}}]},
                  {"progroup": "G2", "workhours": 3}]}""".formatted(orderids));
        DynamicObject other = Scenario.bill("pom_mroswsbatch", """
                {"orderids": "7003", "billentry": [{"progroup": "G3", "workhours": 4}]}""");
        return OperationServiceHelper.executeOperate("save", "pom_mroswsbatch", new DynamicObject[] {batch, other}, null);
    }

    @Test
    void savesOneSheetPerOrderCarryingTheBatchRows() {
        OperationResult result = saveBatch("7001, 7002");
        assertEquals("", Scenario.errors(result));
        List<String> sheets = new ArrayList<>();
        for (DynamicObject sheet : Store.records("pom_mrosws")) {
            // Each sheet is summarised as its equipment, then progroup/workhours/attachment count
            // for each row.
            StringBuilder text = new StringBuilder(sheet.getString("equipment"));
            for (DynamicObject row : sheet.getDynamicObjectCollection("billentry")) {
                text.append(' ').append(row.getString("progroup")).append('/').append(row.getBigDecimal("workhours").intValue())
                        .append('/').append(row.getDynamicObjectCollection("attachment").size());
            }
            sheets.add(text.toString());
        }
        // Sheets are expected in order-id order across both batches, each repeating all rows of
        // its own batch.
        assertEquals(List.of("E1 G1/2/1 G2/3/0", "E2 G1/2/1 G2/3/0", "E3 G3/4/0"), sheets);
        // The attachment's base-data id 901 is carried onto the first sheet's first row.
        assertEquals(901L, Store.records("pom_mrosws").get(0).getDynamicObjectCollection("billentry").get(0)
                .getDynamicObjectCollection("attachment").get(0).getLong("fbasedataid"));
    }

    @Test
    void anOrderThatDoesNotExistFailsWithThePushReportAndSavesNothing() {
        OperationResult result = saveBatch("7001,7009");
        assertFalse(result.isSuccess());
        // The message wraps the push report naming the missing source order 7009.
        assertEquals("检修工单下推失败：补充工作单源单7009：pom_mroorder 7009 does not exist.", result.getMessage());
        // The failure also discards the valid batch on 7003 and all sheets, so the save is all or
        // nothing.
        assertEquals(List.of(), Store.records("pom_mrosws"));
        assertEquals(List.of(), Store.records("pom_mroswsbatch"));
    }
}
