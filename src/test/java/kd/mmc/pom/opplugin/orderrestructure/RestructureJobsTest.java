/*
 * Covers audit, save and submit of pom_restructurbill bills. Audit pushes pom_segresbill bills
 * from bills that start new bills and stores their ids in the option variable segResBillIds. A
 * failed push rolls the audit back. Save checks plan-affecting auxiliary properties, and submit
 * checks batch numbers, locations and cost-carryover fields. Each test loads its own records
 * through Scenario.
 */
package kd.mmc.pom.opplugin.orderrestructure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

class RestructureJobsTest {
    /**
     * 3000 restructures 5 of 8, leaving 3; 4000 uses all 8; 5000 starts no new bill.
     */
    private static final String BILLS = """
            {"pom_restructurbill": [
              {"id": 3000, "billstatus": "B", "startnewbill": true, "sourceorderexecute": false, "pbrestructurqty": 5, "pbcanrestructurqty": 8},
              {"id": 4000, "billstatus": "B", "startnewbill": true, "sourceorderexecute": false, "pbrestructurqty": 8, "pbcanrestructurqty": 8},
              {"id": 5000, "billstatus": "B", "startnewbill": false}]}""";

    @Test
    void auditSavesSplitBillsThroughTheFirstRuleAndTheSecondWhereQtyIsLeft() {
        Scenario.load(BILLS);
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate("audit", "pom_restructurbill", new Object[] {3000L, 4000L, 5000L}, option);
        // 5000 succeeds even though it produces no split bill.
        assertEquals(List.of(3000L, 4000L, 5000L), result.getSuccessPkIds());
        List<String> sources = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (DynamicObject segRes : Store.records("pom_segresbill")) {
            sources.add(segRes.getDynamicObjectCollection("billhead_lk").get(0).getString("sbillid"));
            ids.add(segRes.getString("id"));
        }
        // 3000 and 4000 each get a split bill through the first rule. Only 3000, with 3 left over,
        // gets a second one through the second rule.
        assertEquals(List.of("3000", "4000", "3000"), sources);
        // The ids are expected comma-joined in the order the split bills were stored.
        assertEquals(String.join(",", ids), option.getVariableValue("segResBillIds"));
    }

    @Test
    void aFailedPushRollsTheAuditBackWithTheTip() {
        Scenario.load(BILLS);
        // Bill 6000 is never stored, so pushing by its id must fail.
        DynamicObject unsaved = Scenario.bill("pom_restructurbill", """
                {"id": 6000, "billstatus": "B", "startnewbill": true, "sourceorderexecute": true}""");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "pom_restructurbill",
                new DynamicObject[] {Store.load("pom_restructurbill", 3000L), unsaved}, null);
        assertEquals("下推保存分割改制单失败：源单6000：pom_restructurbill 6000 does not exist.", result.getMessage());
        // The failed push also discards the split bill of 3000, which was audited in the same
        // call.
        assertEquals(List.of(), Store.records("pom_segresbill"));
        assertEquals("B", Store.load("pom_restructurbill", 3000L).getString("billstatus"));
    }

    @Test
    void saveRefusesABlankAuxPropertyThatAffectsPlanning() {
        // Material 100 uses auxiliary properties. Flexfields f1 (property 7) and f2 (property 9)
        // affect planning, while property 11 does not.
        Scenario.load("""
                {"bd_auxproperty": [{"id": 7, "flexfield": "f1", "name": "颜色"}, {"id": 9, "flexfield": "f2", "name": "尺寸"}],
                 "bd_material": [{"id": 100, "isuseauxpty": true, "auxptyentry": [
                   {"id": 101, "isaffectplan": true, "auxpty": {"id": 7}}, {"id": 102, "isaffectplan": true, "auxpty": {"id": 9}},
                   {"id": 103, "isaffectplan": false, "auxpty": {"id": 11}}]}]}""");
        // Type B checks the post-restructure value, where f2 is a single space and so counts as
        // blank. Component row seq 2 has f2 but lacks f1.
        DynamicObject blank = Scenario.bill("pom_restructurbill", """
                {"id": 3000, "restructurtype": "B", "pbmaterial": {"id": 100},
                 "pamaterial": {"id": 100}, "paauxproperty": {"id": 801, "value": "{\\"f1\\":\\"red\\",\\"f2\\":\\" \\"}"},
                 "mrqstockentry": [{"id": 3201, "seq": 2, "mrqmaterial": {"id": 100}, "mrqauxpropertyid": {"id": 802, "value": "{\\"f2\\":\\"L\\"}"}}]}""");
        // Type A bill with both f1 and f2 filled on pbauxproperty, expected to save.
        DynamicObject filled = Scenario.bill("pom_restructurbill", """
                {"id": 4000, "restructurtype": "A", "pbmaterial": {"id": 100}, "pbauxproperty": {"id": 803, "value": "{\\"f1\\":\\"red\\",\\"f2\\":\\"L\\"}"}}""");
        OperationResult result = OperationServiceHelper.executeOperate("save", "pom_restructurbill", new DynamicObject[] {blank, filled}, null);
        // Each error names the missing property. f2 is missing after the restructure, and f1 is
        // missing on component row 2.
        assertEquals("3000:改制后辅助属性（尺寸）必录，请录入辅助属性。\n3000:组件领料明细第2行辅助属性（颜色）必录，请录入辅助属性。\n", Scenario.errors(result));
        assertEquals(List.of(4000L), result.getSuccessPkIds());
    }

    @Test
    void submitListsRowsWithoutBatchOrLocationAndAsksTypeBForCostFields() {
        // For org 1, material 100 uses record 651 (lot-enabled), which wins over org 2's record
        // 650. Material 300 has only org 2's lot-enabled record 653, which still applies.
        // Warehouse 700 has locations and 701 does not.
        Scenario.load("""
                {"bd_materialmftinfo": [{"id": 600, "masterid": {"id": 100}}],
                 "pom_mftorder": [{"id": 1400, "billno": "MO-4", "treeentryentity": [{"id": 1401}]}, {"id": 1500, "billno": "MO-5", "treeentryentity": [{"id": 1501}]}],
                 "im_mdc_mftproorder": [{"id": 9400, "billentry": [{"id": 9401, "billentry_lk": [{"sentity": "pom_mftorder", "sbillid": 1400, "sid": 1401}]}]}],
                 "bd_materialinvinfo": [{"id": 650, "masterid": {"id": 100}, "createorg": {"id": 2}, "enablelot": false},
                   {"id": 651, "masterid": {"id": 100}, "createorg": {"id": 1}, "enablelot": true},
                   {"id": 653, "masterid": {"id": 300}, "createorg": {"id": 2}, "enablelot": true}],
                 "bd_warehouse": [{"id": 700, "isopenlocation": true}, {"id": 701, "isopenlocation": false}],
                 "pom_restructurbill": [
                  {"id": 3000, "billstatus": "A", "org": {"id": 1}, "startnewbill": true, "restructurtype": "A", "diffreturnstockentry": [
                    {"id": 3101, "seq": 1, "diffmaterial": {"id": 100}, "diffmftmaterial": {"id": 600}, "diffwarehouse": {"id": 700}, "diffbatchno": ""},
                    {"id": 3102, "seq": 2, "diffmaterial": {"id": 100}, "diffmftmaterial": {"id": 600}, "diffwarehouse": {"id": 700},
                     "diffretlocation": {"id": 710}, "diffbatchno": "B1"},
                    {"id": 3103, "seq": 3, "diffmaterial": {"id": 100}, "diffmftmaterial": {"id": 600}, "diffwarehouse": {"id": 701}}],
                   "extrafeedstockentry": [{"id": 3201, "seq": 1, "extmaterial": {"id": 300}, "extwarehouse": {"id": 701}}]},
                  {"id": 4000, "billstatus": "A", "org": {"id": 1}, "startnewbill": true, "restructurtype": "B", "pbordernumber": "MO-4"},
                  {"id": 4100, "billstatus": "A", "org": {"id": 1}, "startnewbill": true, "restructurtype": "B", "pbordernumber": "MO-5"},
                  {"id": 5000, "billstatus": "A", "org": {"id": 1}, "startnewbill": true, "restructurtype": "B", "pacostmaterial": {"id": 100}}]}""");
        // Only MO-4 has a downstream document (picking order 9400).
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pom_restructurbill", new Object[] {3000L, 4000L, 4100L, 5000L}, null);
        // Bill 3000: rows 1 and 3 and the extra-feed row are lot-enabled with no batch, and row 1
        // is in located warehouse 700 without a location. Row 2 has both. Bill 4100's MO-5 has no
        // downstream bill, and 5000 fills pacostmaterial.
        assertEquals("""
                3000:差异退料组件第1,3行需录入“批号”。
                3000:额外补料组件第1行需录入“批号”。
                3000:差异退料组件第1行需录入“仓位”。
                4000:改制前的生产工单“MO-4”存在下游单据，需录入成本结转业务相关字段。
                """, Scenario.errors(result));
        assertEquals(List.of(4100L, 5000L), result.getSuccessPkIds());
    }
}
