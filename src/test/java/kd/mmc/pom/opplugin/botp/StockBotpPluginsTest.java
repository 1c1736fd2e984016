/*
 * Converts component-list rows into picking orders with RULE and checks what the plugins set on
 * them. Owner and keeper types come from the outbound-type rows of the inventory scheme. The tests
 * also check units and minimum-batch rounding, inventory status for rework rows and settlement
 * currency. Unknown rows fail their bill report, and a supply owner without a base currency stops
 * the whole conversion. Each test reloads DATA first.
 */
package kd.mmc.pom.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.mmc.pom.opplugin.Scenario;

/** Component-list rows converted to picking orders (rule 932403241491308544): StockUnitBotpPlugin, then StockOutOwnerBotpPlugin. */
class StockBotpPluginsTest {
    private static final String RULE = "932403241491308544";
    /**
     * Unit 11 has 2 decimals, and box 12 converts at 10/3 of unit 11. The manufacturing info asks
     * for a minimum batch of 2 boxes. Org 100 relates to company 200; org 101 has no relation but
     * has parent 201. Scheme 300 maps outbound type 7 to bos_org and type 8 to bd_supplier, with
     * status 1 as the default. The order row of list 8001 links back to a production order; that
     * of list 8002 does not.
     */
    private static final String DATA = """
            {"bd_measureunits": [{"id": 11, "precision": 2, "precisionaccount": "1"}, {"id": 12, "precision": 0}],
             "bd_material": [{"id": 500, "baseunit": {"id": 11}}],
             "bd_materialinventoryinfo": [{"id": 600, "masterid": {"id": 500}, "inventoryunit": {"id": 11}}],
             "bd_materialmftinfo": [{"id": 9001, "masterid": {"id": 500}, "createorg": {"id": 100}, "minbatchnum": 2, "minbatchunit": {"id": 12}}],
             "bd_measureunitconv": [{"material": {"id": 500}, "srcunit": {"id": 12}, "desunit": {"id": 11}, "numerator": 10, "denominator": 3}],
             "bd_currency": [{"id": 1}],
             "bd_invstatus": [{"id": 1}, {"id": 1536101894978546688}],
             "bos_org": [{"id": 100}, {"id": 101, "parent": {"id": 201}}, {"id": 200, "iscompany": true, "basecurrency": {"id": 1}},
                         {"id": 201, "iscompany": true, "basecurrency": {"id": 1}}],
             "bos_org_relation": [{"fromview": "05", "fromorg": {"id": 100}, "toview": "10", "toorg": {"id": 200}}],
             "im_invscheme": [{"id": 300, "name": "S1", "outownertype": "bos_org",
               "outinvtypeentry": [{"outinvtype": {"id": 7}, "outownertype1": "bos_org", "outkeepertype1": "bos_org"},
                                   {"outinvtype": {"id": 8}, "outownertype1": "bd_supplier", "outkeepertype1": "bd_supplier"}],
               "outinvstatusentry": [{"outinvstatus": {"id": 1}, "outinvstatusisdefault": true}, {"outinvstatus": {"id": 1536101894978546688}}]}],
             "pom_mftorder": [{"id": 1000, "treeentryentity": [{"id": 2001, "treeentryentity_lk": [{"sentity": "pom_mftorder", "sbillid": 900, "sid": 901}]}]},
                              {"id": 1100, "treeentryentity": [{"id": 2101}]}],
             "pom_mftstock": [
              {"id": 8001, "org": {"id": 100}, "invscheme": {"id": 300}, "orderid": {"id": 1000}, "orderentryid": {"id": 2001}, "stockentry": [
                {"id": 8011, "material": {"id": 600}, "materialid": {"id": 9001}, "demandqty": 25, "considerminbatch": true, "rework": true, "outinvtype": {"id": 7}},
                {"id": 8012, "material": {"id": 600}, "materialid": {"id": 9001}, "demandqty": 5, "considerminbatch": false, "rework": false, "outinvtype": {"id": 8}}]},
              {"id": 8002, "org": {"id": 101}, "invscheme": {"id": 300}, "orderid": {"id": 1100}, "orderentryid": {"id": 2101}, "stockentry": [
                {"id": 8021, "material": {"id": 600}, "materialid": {"id": 9001}, "demandqty": 30, "considerminbatch": true, "rework": true, "outinvtype": {"id": 7}}]}]}""";

    @Test
    void ownerAndKeeperTypesComeFromTheSchemesOutboundTypeRows() {
        Scenario.load(DATA);
        // List 8003 has no inventory scheme: its row keeps the types it was converted with.
        Store.save(Scenario.bill("pom_mftstock", """
                {"id": 8003, "org": {"id": 100}, "orderid": {"id": 1000}, "stockentry": [
                  {"id": 8031, "material": {"id": 600}, "materialid": {"id": 9001}, "demandqty": 7, "considerminbatch": false, "rework": false, "outinvtype": {"id": 7}}]}"""));
        // Four rows from three lists give three targets in the order the lists first appear: 8001,
        // 8003, then 8002.
        ConvertOperationResult result = Scenario.push(RULE, "pom_mftstock", "stockentry", new long[][] {{8001, 8011}, {8001, 8012}, {8003, 8031}, {8002, 8021}}, Scenario.option());
        DynamicObjectCollection first = result.getTargets().get(0).getDynamicObjectCollection("billentry");
        // Row 8011 has outbound type 7, so both types are bos_org, and its owner is company 200,
        // related to org 100.
        assertEquals("bos_org/bos_org/200", owner(first.get(0)));
        // Row 8012 has type 8, so both types are bd_supplier and no owner is set.
        assertEquals("bd_supplier/bd_supplier/0", owner(first.get(1)));
        // With no scheme, both types stay null and the owner stays 0.
        assertEquals("null/null/0", owner(result.getTargets().get(1).getDynamicObjectCollection("billentry").get(0)));
        // Org 101 has no relation; its owner is its parent company 201, and the header supply
        // owner matches.
        assertEquals("bos_org/bos_org/201", owner(result.getTargets().get(2).getDynamicObjectCollection("billentry").get(0)));
        assertEquals(200L, result.getTargets().get(0).getLong("supplyowner.id"));
        assertEquals(201L, result.getTargets().get(2).getLong("supplyowner.id"));
    }

    private static String owner(DynamicObject row) {
        return row.getString("outownertype") + "/" + row.getString("outkeepertype") + "/" + row.getLong("outowner.id");
    }

    @Test
    void unitsMinimumBatchesAndReworkStatusAreSetOnTheIssueRows() {
        Scenario.load(DATA);
        ConvertOperationResult result = Scenario.push(RULE, "pom_mftstock", "stockentry", new long[][] {{8001, 8011}, {8001, 8012}, {8002, 8021}}, Scenario.option());
        DynamicObject bill = result.getTargets().get(0);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        // 25 pcs in batches of 2 boxes (1 box = 10/3 pcs): ceil(25 / 6.67) = 4 batches = 26.67 pcs, rounded half up.
        assertEquals(List.of("11/11/26.67/26.67", "11/11/5/0"), List.of(units(rows.get(0)), units(rows.get(1))));
        // Rework row 8011 takes the scheme's non-default status, while non-rework row 8012 takes
        // the default status 1.
        assertEquals(1536101894978546688L, rows.get(0).getLong("outinvstatus.id"));
        assertEquals(1L, rows.get(1).getLong("outinvstatus.id"));
        // The order of the second list has no production-order source, so its rework row takes the default status.
        assertEquals(1L, result.getTargets().get(1).getDynamicObjectCollection("billentry").get(0).getLong("outinvstatus.id"));
        // The settlement currency is the base currency of company 200.
        assertEquals(1L, bill.getLong("settlecurrency.id"));
        assertEquals("bos_org", bill.getString("supplyownertype"));
        // Zero milliseconds show that bookdate is set to whole seconds.
        assertEquals(0L, bill.getDate("bookdate").getTime() % 1000);
    }

    private static String units(DynamicObject row) {
        return row.getLong("unit.id") + "/" + row.getLong("baseunit.id") + "/" + row.getBigDecimal("baseqty").toPlainString() + "/" + row.getBigDecimal("qty").toPlainString();
    }

    @Test
    void unknownRowsFailTheirReportAndAnOrgWithoutBaseCurrencyStopsTheConversion() {
        Scenario.load(DATA);
        // List 8001 has no row 8099, while row 8011 is valid.
        ConvertOperationResult result = Scenario.push(RULE, "pom_mftstock", "stockentry", new long[][] {{8001, 8011}, {8001, 8099}}, Scenario.option());
        assertFalse(result.isSuccess());
        // The report for bill 8001 fails, but the valid row is still converted, so the target has
        // one row.
        assertEquals("源单8001：pom_mftstock 8001 has no stockentry row 8099.", result.getBillReports().get(0).toString());
        assertEquals(1, result.getTargets().get(0).getDynamicObjectCollection("billentry").size());

        // Company 201 is the owner of list 8002; once its base currency is removed, the push
        // throws instead of reporting.
        Scenario.load(DATA.replace("{\"id\": 201, \"iscompany\": true, \"basecurrency\": {\"id\": 1}}", "{\"id\": 201, \"iscompany\": true}"));
        KDBizException error = assertThrows(KDBizException.class,
                () -> Scenario.push(RULE, "pom_mftstock", "stockentry", new long[][] {{8001, 8011}, {8002, 8021}}, Scenario.option()));
        assertEquals("生产组件清单指定的供货组织所属的核算组织未进行本位币设置，请在“基础服务云→基础资料→财务数据→核算组织本位币设置”中进行设置。", error.getMessage());
    }
}
