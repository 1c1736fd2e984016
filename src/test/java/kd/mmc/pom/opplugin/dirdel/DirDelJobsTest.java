/*
 * Runs audit and unaudit on direct-delivery handover bills in the in-memory store. Audit creates
 * and audits an inbound bill for the source side of each handover bill, plus a picking-order row
 * for each allocation row. It then sets the bill to C/C/1 and writes the new ids into the links of
 * each allocation row; unaudit undoes this and resets the bill to A/A/0. state and bills render
 * the store as short strings for comparison. When one bill fails, that bill is left as it was
 * while the others carry on.
 */
package kd.mmc.pom.opplugin.dirdel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

/** Direct-delivery handover bills: audit generates the downstream bills, unaudit takes them back. */
class DirDelJobsTest {
    /**
     * Every allocation row starts with all four link ids at 0, which state prints as "-".
     */
    private static final String LINKS = "\"proorderid\": 0, \"proorderentryid\": 0, \"manuinbillid\": 0, \"manuinbillentryid\": 0, \"purinbillid\": 0, \"purinbillentryid\": 0";
    /** DD-001 takes 4 + 6 of report row 7111 onto stock row 8011; DD-002 takes 10 of purchase row 7011 (unit box = 10/3 pcs) onto 8012. */
    private static final String DATA = """
            {"bd_material": [{"id": 500, "baseunit": {"id": 11}}],
             "bd_materialinventoryinfo": [{"id": 600, "masterid": {"id": 500}, "inventoryunit": {"id": 11}}],
             "bd_measureunits": [{"id": 11, "precision": 2, "precisionaccount": "1"}, {"id": 12, "precision": 0}],
             "bd_measureunitconv": [{"material": {"id": 500}, "srcunit": {"id": 12}, "desunit": {"id": 11}, "numerator": 10, "denominator": 3}],
             "bd_currency": [{"id": 1}], "bd_invstatus": [{"id": 1}],
             "bos_org": [{"id": 100}, {"id": 200, "iscompany": true, "basecurrency": {"id": 1}}],
             "bos_org_relation": [{"fromview": "05", "fromorg": {"id": 100}, "toview": "10", "toorg": {"id": 200}}],
             "im_invscheme": [{"id": 300, "outownertype": "bos_org", "outinvtypeentry": [{"outinvtype": {"id": 7}, "outownertype1": "bos_org", "outkeepertype1": "bos_org"}],
               "outinvstatusentry": [{"outinvstatus": {"id": 1}, "outinvstatusisdefault": true}]}],
             "bos_currentuser": [{"id": 90, "user": {"id": 91}}], "bos_user": [{"id": 91, "name": "zhang"}],
             "pom_mftorder": [{"id": 1000}],
             "pom_mftstock": [{"id": 8001, "org": {"id": 100}, "invscheme": {"id": 300}, "orderid": {"id": 1000}, "stockentry": [
               {"id": 8011, "material": {"id": 600}, "materialid": {"id": 9001}, "outinvtype": {"id": 7}},
               {"id": 8012, "material": {"id": 600}, "materialid": {"id": 9001}, "outinvtype": {"id": 7}}]}],
             "pom_mftorderreport": [{"id": 7101, "sumentry": [{"id": 7111, "material": {"id": 600}, "unit": {"id": 11}, "baseunit": {"id": 11},
               "ownertype": "bos_org", "owner": {"id": 100}}]}],
             "pm_purorderbill": [{"id": 7001, "billentry": [{"id": 7011, "material": {"id": 600}, "unit": {"id": 12}, "baseunit": {"id": 11},
               "ownertype": "bos_org", "owner": {"id": 200}}]}],
             "pom_directdelbill": [
              {"id": 1001, "billno": "DD-001", "billstatus": "B", "sourcebill": {"id": "pom_mftorderreport"}, "directdeltstatus": "A", "complete": "0",
               "sou_entry": [{"id": 11, "sou_warehouse": {"id": 51}}], "tar_entry": [{"id": 21}], "allo_entry": [
               {"id": 31, "allo_sourceid": 11, "allo_targetid": 21, "allo_soubillid": 7101, "allo_souentryid": 7111, "allo_tarbillid": 8001, "allo_tarentryid": 8011, "allo_allobaseqty": 4, $L},
               {"id": 32, "allo_sourceid": 11, "allo_targetid": 21, "allo_soubillid": 7101, "allo_souentryid": 7111, "allo_tarbillid": 8001, "allo_tarentryid": 8011, "allo_allobaseqty": 6, $L}]},
              {"id": 1002, "billno": "DD-002", "billstatus": "B", "sourcebill": {"id": "pm_purorderbill"}, "directdeltstatus": "A", "complete": "0", "indeal": $I,
               "sou_entry": [{"id": 12, "sou_warehouse": {"id": 52}}], "tar_entry": [{"id": 22}], "allo_entry": [
               {"id": 33, "allo_sourceid": 12, "allo_targetid": 22, "allo_soubillid": 7001, "allo_souentryid": $P, "allo_tarbillid": 8001, "allo_tarentryid": 8012, "allo_allobaseqty": 10, $L}]}]
             $X}""".replace("$L", LINKS);

    /**
     * Loads the scenario and applies the operation to bills 1001 and 1002 with no option.
     */
    private static OperationResult run(String operation, String data) {
        Scenario.load(data);
        return OperationServiceHelper.executeOperate(operation, "pom_directdelbill", new Object[] {1001L, 1002L}, null);
    }

    private static String data(String indeal, long purchaseRow, String extra) {
        return DATA.replace("$I", indeal).replace("$P", String.valueOf(purchaseRow)).replace("$X", extra);
    }

    /** Status, direct-delivery status, complete flag and the links of each allocation row. */
    private static String state(long billId) {
        DynamicObject bill = Store.load("pom_directdelbill", billId);
        // For example, "CC1 PM- PM-" means bill status C, direct-delivery status C, complete 1,
        // and two rows, each linked to a picking order and a manufacturing inbound bill but not a
        // purchase inbound.
        StringBuilder text = new StringBuilder(bill.getString("billstatus") + bill.getString("directdeltstatus") + bill.getString("complete"));
        for (DynamicObject row : bill.getDynamicObjectCollection("allo_entry")) {
            text.append(' ').append(row.getLong("proorderid") > 0 ? "P" : "-").append(row.getLong("manuinbillid") > 0 ? "M" : "-").append(row.getLong("purinbillid") > 0 ? "I" : "-");
        }
        return text.toString();
    }

    /** Per stored bill of the entity: status, then per row the allocation row or source row, base qty, qty and out owner. */
    private static String bills(String entity) {
        TreeMap<String, String> rows = new TreeMap<>();
        for (DynamicObject bill : Store.records(entity)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                // Counts only the links that lead back to a handover bill.
                long links = row.getDynamicObjectCollection("billentry_lk").stream().filter(l -> "pom_directdelbill".equals(l.getString("sentity"))).count();
                // The key is bill status, bizsourceentryid, "/", srcbillentryid. TreeMap sorts the
                // keys, so the text does not depend on the order of the store.
                rows.put(bill.getString("billstatus") + row.getLong("bizsourceentryid") + "/" + row.getLong("srcbillentryid"),
                        row.getBigDecimal("baseqty").stripTrailingZeros().toPlainString() + "/" + row.getBigDecimal("qty").stripTrailingZeros().toPlainString()
                        + "/" + row.getLong("outowner") + "/" + links);
            }
        }
        return rows.toString();
    }

    @Test
    void auditGeneratesAuditsAndLinksTheDownstreamBillsOfEachHandoverBill() {
        OperationResult result = run("audit", data("false", 7011, ""));
        assertEquals("", Scenario.errors(result));
        assertEquals("CC1 PM- PM-", state(1001));
        assertEquals("CC1 P-I", state(1002));
        // The audit leaves indeal at "0" on the bill.
        assertEquals("0", Store.load("pom_directdelbill", 1001L).getString("indeal"));
        // The two rows on report row 7111 share one inbound row; each gets its own picking row with the owner of that inbound row.
        assertEquals("{C11/7111=10/10/0/2}", bills("im_mdc_mftmanuinbill"));
        // Purchase row 7011 is in boxes: 10 base pieces ÷ 10/3 = 3 boxes. The row has no
        // allocation row of its own, so bizsourceentryid is 0.
        assertEquals("{C0/7011=10/3/0/1}", bills("im_purinbill"));
        // One picking row per allocation row: 31 and 32 carry owner 100 of report row 7111, and 33
        // carries owner 200 of purchase row 7011.
        assertEquals("{C31/8011=4/4/100/1, C32/8011=6/6/100/1, C33/8012=10/10/200/1}", bills("im_mdc_mftproorder"));
    }

    @Test
    void aFailingBillIsLeftUnauditedWhileTheOthersGoOn() {
        // Purchase order 7001 has no row 7099, so the bills of DD-002 cannot be generated.
        OperationResult result = run("audit", data("false", 7099, ""));
        // The message joins the handover prefix, the conversion report and the raw error text.
        assertEquals("直送交接单：DD-002第1行分配明细生成下游单据报错，报错原因是：源单7001：pm_purorderbill 7001 has no billentry row 7099."
                + "pm_purorderbill 7001 has no billentry row 7099.", result.getMessage());
        assertEquals("CC1 PM- PM-", state(1001));
        // DD-002 stays B/A/0 with no links, and neither its purchase inbound nor picking row 33
        // remains.
        assertEquals("BA0 ---", state(1002));
        assertEquals("{}", bills("im_purinbill"));
        assertEquals("{C31/8011=4/4/100/1, C32/8011=6/6/100/1}", bills("im_mdc_mftproorder"));
    }

    @Test
    void anInterruptedPurchaseBillHasTheBillsOfTheEarlierRunTakenBack() {
        // DD-002 was marked in progress by a run that stopped after auditing purchase inbound 9005 and picking order 9010.
        OperationResult result = run("audit", data("true", 7011, """
                , "im_purinbill": [{"id": 9005, "billstatus": "C", "billentry": [{"id": 9006, "srcbillentryid": 7011, "baseqty": 10, "qty": 3}]}],
                "im_mdc_mftproorder": [{"id": 9010, "billstatus": "C", "billentry": [{"id": 9011, "bizsourcebillid": 1002,
                  "bizsourcebilltypee": "pom_directdelbill", "bizsourceentryid": 33, "baseqty": 10, "qty": 10}]}]"""));
        assertEquals("", Scenario.errors(result));
        // The bills of the earlier run are deleted, and a fresh purchase inbound replaces them.
        assertNull(Store.load("im_purinbill", 9005L));
        assertNull(Store.load("im_mdc_mftproorder", 9010L));
        assertEquals("{C0/7011=10/3/0/1}", bills("im_purinbill"));
        assertEquals("CC1 P-I", state(1002));
    }

    @Test
    void aProcessReportGivesTheInboundRowOfItsMainProductSubRow() {
        // Report row 7211 has sub-rows of type B (7221) and C (7222).
        Scenario.load(data("false", 7011, """
                , "sfc_processreportbill": [{"id": 7201, "sumentry": [{"id": 7211, "subentryentity1": [
                  {"id": 7221, "matertype3": "B", "material": {"id": 600}, "unit": {"id": 11}, "baseunit": {"id": 11}},
                  {"id": 7222, "matertype3": "C", "material": {"id": 600}, "unit": {"id": 11}, "baseunit": {"id": 11}}]}]}]"""));
        // DD-003 is saved on its own: one allocation row of 3 base units onto stock row 8012.
        Store.save(Scenario.bill("pom_directdelbill", """
                {"id": 1003, "billno": "DD-003", "billstatus": "B", "sourcebill": {"id": "sfc_processreportbill"}, "sou_entry": [{"id": 13}], "allo_entry": [
                 {"id": 34, "allo_sourceid": 13, "allo_soubillid": 7201, "allo_souentryid": 7211, "allo_tarbillid": 8001, "allo_tarentryid": 8012, "allo_allobaseqty": 3, $L}]}"""
                .replace("$L", LINKS)));
        OperationResult result = OperationServiceHelper.executeOperate("audit", "pom_directdelbill", new Object[] {1003L}, null);
        assertEquals("", Scenario.errors(result));
        // The inbound row comes from sub-row 7222, not from 7221.
        assertEquals("{C13/7222=3/3/0/1}", bills("im_mdc_mftmanuinbill"));
        assertEquals("CC1 PM-", state(1003));
    }

    @Test
    void unauditTakesBackAndDeletesTheDownstreamBillsAndResetsEachBill() {
        // Auditing first creates the downstream bills that unaudit must take back.
        run("audit", data("false", 7011, ""));
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "pom_directdelbill", new Object[] {1001L, 1002L}, null);
        assertEquals("", Scenario.errors(result));
        assertEquals(List.of(), Store.records("im_mdc_mftproorder"));
        assertEquals(List.of(), Store.records("im_mdc_mftmanuinbill"));
        assertEquals(List.of(), Store.records("im_purinbill"));
        // Both bills return to A/A/0, and every link is cleared.
        assertEquals("AA0 --- ---", state(1001));
        assertEquals("AA0 ---", state(1002));
    }

    @Test
    void unauditLeavesABillWhoseDownstreamBillFailsAndGoesOnWithTheOthers() {
        // The inbound bill of DD-001 is back in status A: its unaudit fails, DD-001's picking order is audited again, DD-002 is undone.
        run("audit", data("false", 7011, ""));
        // The manufacturing inbound bill of DD-001 is moved back to status A.
        setStatus("im_mdc_mftmanuinbill", "A");
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "pom_directdelbill", new Object[] {1001L, 1002L}, null);
        // The message names DD-001 and the pk of its inbound bill, together with the refusal from
        // that bill.
        assertEquals("直送交接单：DD-001送货方第1行分录对应的完工入库单反审核失败：im_mdc_mftmanuinbill " + Store.records("im_mdc_mftmanuinbill").get(0).getPkValue()
                + ": status A does not allow unaudit.", result.getMessage());
        assertEquals("CC1 PM- PM-", state(1001));
        assertEquals("AA0 ---", state(1002));
        // DD-001's picking orders are back in C, and DD-002's row 33 is gone.
        assertEquals("{C31/8011=4/4/100/1, C32/8011=6/6/100/1}", bills("im_mdc_mftproorder"));

        // DD-001's picking order only submitted: it cannot be unaudited, so it is neither deleted nor submitted again and DD-001 stays as it was.
        run("audit", data("false", 7011, ""));
        // run reloaded the scenario, so only the bills of this second audit exist; DD-001's
        // picking order is set to B.
        setStatus("im_mdc_mftproorder", "B");
        result = OperationServiceHelper.executeOperate("unaudit", "pom_directdelbill", new Object[] {1001L}, null);
        assertEquals("CC1 PM- PM-", state(1001));
        // Exactly one error, raised for bill 1001.
        assertEquals(List.of(1001L), result.getAllErrorOrValidateInfo().stream().map(e -> e.getPkValue()).toList());
        // DD-001's picking rows stay in B, neither deleted nor changed.
        assertEquals("{B31/8011=4/4/100/1, B32/8011=6/6/100/1, C33/8012=10/10/200/1}", bills("im_mdc_mftproorder"));
        // No direct-send log record is written for the failed unaudit.
        assertEquals(List.of(), Store.records("pom_directsend_log"));
    }

    @Test
    void unauditRestoresTheUnauditedBillsOfAFailingBillAndDeletesNone() {
        // DD-101 has only picking orders (9010 only submitted), DD-102 only inbound bills (9030 back in A), DD-103 a picking order
        // only submitted (9050) and an inbound bill (9060).
        String bill = "{\"id\": %d, \"billno\": \"DD-%d\", \"billstatus\": \"C\", \"directdeltstatus\": \"C\", \"complete\": \"1\", \"allo_entry\": [%s]}";
        String row = "{\"id\": %d, %s, \"%s\": %d}";
        String doc = "{\"id\": %d, \"billstatus\": \"%s\", \"billentry\": [{\"id\": %d}]}";
        // Only the current user, the three audited handover bills and their downstream bills are
        // loaded.
        Scenario.load("{\"bos_currentuser\": [{\"id\": 90, \"user\": {\"id\": 91}}], \"pom_directdelbill\": ["
                + bill.formatted(2101, 101, row.formatted(41, LINKS, "proorderid", 9010) + ", " + row.formatted(42, LINKS, "proorderid", 9020)) + ", "
                + bill.formatted(2102, 102, row.formatted(43, LINKS, "manuinbillid", 9030) + ", " + row.formatted(44, LINKS, "manuinbillid", 9040)) + ", "
                + bill.formatted(2103, 103, row.formatted(45, LINKS.replace("\"manuinbillid\": 0", "\"manuinbillid\": 9060"), "proorderid", 9050)) + "], "
                + "\"im_mdc_mftproorder\": [" + doc.formatted(9010, "B", 9011) + ", " + doc.formatted(9020, "C", 9021) + ", " + doc.formatted(9050, "B", 9051) + "], "
                + "\"im_mdc_mftmanuinbill\": [" + doc.formatted(9030, "A", 9031) + ", " + doc.formatted(9040, "C", 9041) + ", " + doc.formatted(9060, "C", 9061) + "]}");
        OperationServiceHelper.executeOperate("unaudit", "pom_directdelbill", new Object[] {2101L, 2102L, 2103L}, null);
        // Each downstream bill ends in the status it started with, and none is deleted.
        assertEquals(List.of("B", "C", "B", "A", "C", "C"), Stream.of("im_mdc_mftproorder:9010", "im_mdc_mftproorder:9020",
                "im_mdc_mftproorder:9050", "im_mdc_mftmanuinbill:9030", "im_mdc_mftmanuinbill:9040", "im_mdc_mftmanuinbill:9060")
                .map(key -> Store.load(key.split(":")[0], Long.valueOf(key.split(":")[1])).getString("billstatus")).toList());
        // Each handover bill keeps its C/C/1 status and its links.
        assertEquals("CC1 P-- P-- / CC1 -M- -M- / CC1 PM-", state(2101) + " / " + state(2102) + " / " + state(2103));
        assertEquals(List.of(), Store.records("pom_directsend_log"));
    }

    /** Sets the status of the first stored bill of the entity (for the picking orders, the one of DD-001). */
    private static void setStatus(String entity, String status) {
        // The filter skips bills whose first row comes from DD-002, so for both entities the first
        // match belongs to DD-001; get() throws if nothing matches.
        DynamicObject bill = Store.records(entity).stream().filter(b -> b.getDynamicObjectCollection("billentry").get(0).getLong("bizsourcebillid") != 1002L)
                .findFirst().get();
        // Reloads by pk so that the status is changed on a fresh copy before saving.
        bill = Store.load(entity, bill.getPkValue());
        bill.set("billstatus", status);
        Store.save(bill);
    }
}
