/*
 * Saves two pom_partreplacerecord bills in one call and checks that a materialseq already held by
 * a stored record refuses only the bill that claims it, while the other bill is saved.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

class PartReplaceRecordSaveValidatorTest {
    @Test
    void materialSeqHeldByAnotherRecordIsRefusedNamingTheNewestHolder() {
        Scenario.load("""
                {"pom_partreplacerecord": [
                  {"id": 1, "billno": "PR-1", "createtime": "2024-01-01 10:00:00", "entryentity": [{"materialseq": "MS-01"}]},
                  {"id": 2, "billno": "PR-2", "createtime": "2024-02-01 10:00:00", "entryentity": [{"materialseq": "MS-09"}, {"materialseq": "MS-01"}]}]}""");
        // Row 2 (MS-01) is held by both PR-1 and PR-2; the message names PR-2, the one with the
        // later createtime.
        DynamicObject clash = Scenario.bill("pom_partreplacerecord", """
                {"id": 3, "billno": "PR-3", "entryentity": [{"materialseq": "MS-02"}, {"materialseq": "MS-01"}]}""");
        // Resaving PR-2 keeps MS-09, which only PR-2 itself holds, so a record's own stored rows
        // do not count against it.
        DynamicObject resaved = Scenario.bill("pom_partreplacerecord", """
                {"id": 2, "billno": "PR-2", "createtime": "2024-02-01 10:00:00", "entryentity": [{"materialseq": "MS-09"}]}""");
        OperationResult result = OperationServiceHelper.executeOperate("save", "pom_partreplacerecord", new DynamicObject[] {clash, resaved}, null);
        assertEquals("3:部件更换清单的第2行分录数据，在部件更换记录“PR-2”中已存在，请重新选择数据。\n", Scenario.errors(result));
        assertEquals(List.of(2L), result.getSuccessPkIds());
        // The refused bill 3 is not written at all.
        assertEquals(null, Store.load("pom_partreplacerecord", 3L));
    }
}
