/*
 * Runs the startCaculate operation on pom_issueplancalc bills and checks what it leaves behind:
 * one mrp_caculate_log record, numbered by the code rule and filled from the first selected bill.
 * It also checks that the record id comes back through the operate option and that one journaled
 * call references it. The second test drops the code rule and expects the whole run to fail, with
 * nothing saved, journaled or set on the option.
 */
package kd.mmc.pom.opplugin.issueplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

class StartCaculateOpTest {
    /**
     * The %s slot sits before pom_issueplancalc, so any text put there must end with its own
     * comma; an empty string leaves the JSON valid with no bos_coderule entry at all.
     */
    private static final String DATA = """
            {"bos_currentuser": [{"user": {"id": 9}}],
             "pom_planprogram": [{"id": 50, "number": "PP01", "name": "方案1"}, {"id": 60, "number": "PP02", "name": "方案2"}],
             %s
             "pom_issueplancalc": [{"id": 100, "org": {"id": 1}, "plangram": {"id": 50}, "plandate": "2024-01-01"},
                                   {"id": 200, "org": {"id": 2}, "plangram": {"id": 60}, "plandate": "2024-02-01"}]}""";

    @Test
    void startSavesOneNumberedLogOfTheFirstBillAndRegistersTheCalculation() {
        Scenario.load(String.format(DATA, "\"bos_coderule\": [{\"id\": 800, \"entity\": \"mrp_caculate_log\", \"prefix\": \"LOG-\"}],"));
        OperateOption option = Scenario.option();
        OperationResult result = OperationServiceHelper.executeOperate("startCaculate", "pom_issueplancalc", new Object[] {100L, 200L}, option);
        assertTrue(result.isSuccess());
        List<DynamicObject> logs = Store.records("mrp_caculate_log");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals("LOG-0001", log.getString("number"));
        assertEquals("MRP/MPS/再订货点", log.getString("plantype"));
        // Every value traces to bill 100, the first id passed: org 1, plangram 50 whose
        // pom_planprogram number is PP01, and its plandate. The creator 9 is the bos_currentuser
        // entry, and bill 200's org 2 and PP02 appear nowhere.
        assertEquals(List.of(1L, 50L, "PP01", "2024-01-01", 9L, "计划运算"), List.of(log.getLong("createorg"), log.getLong("plangram"),
                log.getString("programnumber"), log.getString("plandate"), log.getLong("creator"), log.getString("operatmode")));
        assertEquals(log.getPkValue().toString(), option.getVariableValue("caculateLogId"));
        assertEquals(1, Journal.entries().size());
        List<?> args = (List<?>) Journal.entries().get(0).get("args");
        // The ninth argument ties the journaled call to the saved log, written as entity#id.
        assertEquals("mrp_caculate_log#" + log.getPkValue(), args.get(8));
    }

    @Test
    void withoutACodeRuleItFailsWithItsMessageAndSavesNothing() {
        Scenario.load(String.format(DATA, ""));
        OperateOption option = Scenario.option();
        OperationResult result = OperationServiceHelper.executeOperate("startCaculate", "pom_issueplancalc", new Object[] {100L}, option);
        assertFalse(result.isSuccess());
        assertEquals("运算日志编码规则不存在。", result.getMessage());
        assertEquals(List.of(), Store.records("mrp_caculate_log"));
        assertEquals(List.of(), Journal.entries());
        assertFalse(option.containsVariable("caculateLogId"));
    }
}
