/*
 * Drives save, submit and audit of pom_xmftorder change bills against stored pom_mftorder orders,
 * with their stock lists, operation plans and transaction types set up in one shared JSON block.
 * The load helper adds two change bills: XO-1 changes MO-1's row 2001 and adds a child row, and
 * XO-2 changes MO-2's row 2101. The run helper executes an operation on both. Each test reloads
 * the store first, so later Store.save calls only overwrite single records of that load.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

/** Production-order change bills (pom_xmftorder): save, submit and audit checks, and the audit write-back. */
class XMftOrderJobsTest {
    /**
     * Fields every top-level row shares: pid 0 means no parent row, unlike 2002 whose pid is 2001,
     * and unit and baseunit both point at measure unit 11.
     */
    private static final String ROW = "\"pid\": 0, \"unit\": {\"id\": 11}, \"baseunit\": {\"id\": 11}";
    /**
     * The change config lists material, producttype, qty, baseqty and inwarmin as the changeable
     * fields of treeentryentity. Type 50 has qtycontrol C and isauditstock; type 51 has qtycontrol
     * B. MO-1 row 2001 (qty 100, reportqty 80, repairqty 5) has child 2002 of material 601 at qty
     * 20, which BOM 700 lists at 0.2. Its stock list 8001 asks 200 and 5, and its operation plan
     * reports 90 on OP10 and 60 on OP20.
     */
    private static final String ORDERS = """
            "mpdm_changeconfig": [{"id": 1, "entity": "pom_mftorder", "entrykey": "treeentryentity", "entryentity": [
              {"fieldkey": "material"}, {"fieldkey": "producttype"}, {"fieldkey": "qty"}, {"fieldkey": "baseqty"}, {"fieldkey": "inwarmin"}]}],
            "bd_measureunits": [{"id": 11, "precision": 0, "precisionaccount": "1"}],
            "bd_transactiontype": [{"id": 50, "isauditstock": true, "qtycontrol": "C", "isprocedure": true}, {"id": 51, "qtycontrol": "B"}],
            "pdm_mftbom": [{"id": 700, "copentry": [{"id": 701, "copentrymaterial": {"id": 601}, "copentryqty": 0.2}]}],
            "pom_mftorder": [
             {"id": 1000, "billno": "MO-1", "billstatus": "C", "transactiontype": {"id": 50}, "treeentryentity": [
              {"id": 2001, "seq": 1, $R, "material": {"id": 600}, "producttype": "C", "bomid": {"id": 700}, "planstatus": "B", "taskstatus": "A",
               "bizstatus": "A", "qty": 100, "baseqty": 100, "reportqty": 80, "repairqty": 5, "quainwaqty": 0, "unquainwaqty": 0,
               "waitcheckqty": 0, "scrinwaqty": 0, "beginbookdate": "2024-03-01 08:30:00", "planendtime": "2024-03-05 18:00:00"},
              {"id": 2002, "seq": 2, "pid": 2001, "material": {"id": 601}, "producttype": "A", "qty": 20}]},
             {"id": 1100, "billno": "MO-2", "billstatus": "C", "transactiontype": {"id": 51}, "treeentryentity": [
              {"id": 2101, "seq": 1, $R, "material": {"id": 602}, "producttype": "C", "planstatus": "C", "taskstatus": "D", "bizstatus": "A",
               "qty": 50, "baseqty": 50, "quainwaqty": 20, "unquainwaqty": 0, "waitcheckqty": 0, "scrinwaqty": 10}]}],
            "pom_mftstock": [{"id": 8001, "orderentryid": {"id": 2001}, "baseqty": 100, "stockentry": [
              {"id": 8011, "seq": 1, "qtytype": "A", "demandqty": 200}, {"id": 8012, "seq": 2, "qtytype": "B", "demandqty": 5}]}],
            "sfc_manftech": [{"id": 8500, "mftentryseq": 2001, "oprentryentity": [
              {"id": 8501, "oprtotalreportbaseqty": 90, "oproperation": {"id": 8601, "number": "OP10", "name": "车削"}},
              {"id": 8502, "oprtotalreportbaseqty": 60, "oproperation": {"id": 8602, "number": "OP20", "name": "铣削"}}]}]""".replace("$R", ROW);

    /** Change bill XO-1 on MO-1 (a modified row 9001 at the given base qty, a new co-product row under it) and XO-2 on MO-2. */
    private static void load(String status, int qty) {
        // $R, $S and $Q are replaced after the text is joined, so $S reaches both bills, while $Q
        // sets qty, baseqty and inwarmin of XO-1's row 9001 together. Row 9002 has changetype A
        // and an empty srcbillentryid; modified rows carry the order id and row id they change.
        Scenario.load(("{" + ORDERS + """
                , "pom_xmftorder": [
                 {"id": 9000, "billno": "XO-1", "billstatus": "$S", "creator": {"id": 77}, "createtime": "2024-03-10 09:00:00",
                  "transactiontype": {"id": 50}, "treeentryentity": [
                  {"id": 9001, $R, "changetype": "B", "srcbillid": "1000", "srcbillentryid": "2001", "srcbillentryseq": 1, "material": {"id": 600},
                   "producttype": "C", "qty": $Q, "baseqty": $Q, "inwarmin": $Q, "planendtime": "2024-03-08 18:00:00"},
                  {"id": 9002, "pid": 9001, "unit": {"id": 11}, "baseunit": {"id": 11}, "changetype": "A", "srcbillid": "1000", "srcbillentryid": "",
                   "material": {"id": 601}, "producttype": "B", "qty": 6, "baseqty": 6}]},
                 {"id": 9100, "billno": "XO-2", "billstatus": "$S", "creator": {"id": 78}, "transactiontype": {"id": 51}, "treeentryentity": [
                  {"id": 9101, $R, "changetype": "B", "srcbillid": "1100", "srcbillentryid": "2101", "srcbillentryseq": 1, "material": {"id": 602},
                   "producttype": "C", "qty": 25, "baseqty": 25, "inwarmin": 25}]}]}""").replace("$R", ROW).replace("$S", status).replace("$Q", String.valueOf(qty)));
    }

    private static OperationResult run(String operation, String... option) {
        return OperationServiceHelper.executeOperate(operation, "pom_xmftorder", new Object[] {9000L, 9100L}, Scenario.option(option));
    }

    @Test
    void saveRefusesRowsWhoseSourceOrderIsMissingOrOfAnotherTransactionType() {
        Scenario.load("{" + ORDERS + "}");
        // Shared row text; each bill appends its own srcbillno, which decides the order the row is
        // checked against.
        String row = "{\"changetype\": \"B\", \"srcbillentryid\": \"\", \"srcbillentryseq\": \"1\", \"producttype\": \"C\", " + ROW;
        DynamicObject good = Scenario.bill("pom_xmftorder", "{\"id\": 9000, \"billstatus\": \"A\", \"transactiontype\": {\"id\": 50}, \"treeentryentity\": ["
                + row + ", \"srcbillno\": \"MO-1\", \"material\": {\"id\": 600}, \"bomid\": {\"id\": 700}}]}");
        DynamicObject missing = Scenario.bill("pom_xmftorder", "{\"id\": 9100, \"billstatus\": \"A\", \"transactiontype\": {\"id\": 50}, \"treeentryentity\": ["
                + row + ", \"srcbillno\": \"MO-9\"}]}");
        DynamicObject otherType = Scenario.bill("pom_xmftorder", "{\"id\": 9200, \"billstatus\": \"A\", \"transactiontype\": {\"id\": 50}, \"treeentryentity\": ["
                + row + ", \"srcbillno\": \"MO-2\", \"material\": {\"id\": 602}}]}");
        DynamicObject noType = Scenario.bill("pom_xmftorder", "{\"id\": 9300, \"billstatus\": \"A\", \"treeentryentity\": ["
                + row + ", \"srcbillno\": \"MO-1\", \"material\": {\"id\": 600}, \"bomid\": {\"id\": 700}}]}");
        OperationResult result = OperationServiceHelper.executeOperate("save", "pom_xmftorder", new DynamicObject[] {good, missing, otherType, noType}, null);
        // MO-9 is not stored, and MO-2 has type 51 while bill 9200 has 50. Bill 9300 has no
        // transactiontype at all and gets the type-mismatch message, although its order MO-1 is
        // the same as that of the accepted bill 9000.
        assertEquals("9100:生产工单（编号：MO-9）在系统中不存在，请检查数据。\n9200:第1行分录数据：变更单的事务类型必须与工单的事务类型一致。\n"
                + "9300:第1行分录数据：变更单的事务类型必须与工单的事务类型一致。\n", Scenario.errors(result));
        assertEquals(List.of(9000L), result.getSuccessPkIds());
    }

    @Test
    void submitRefusesABaseQtyBelowTheStockedInQtyAsAnErrorOrAWarningByTransactionType() {
        // XO-2 asks 25 while MO-2 row 2101 has quainwaqty 20 and scrinwaqty 10; type 51's
        // qtycontrol B makes this finding a warning.
        load("A", 120);
        OperationResult result = run("submit");
        assertEquals("9100:生产工单变更单“XO-2” 第“1”行，基本数量小于累计入库基本数量。\n", Scenario.errors(result));
        // A warning returns an interaction context and holds back the whole batch: XO-1, which has
        // no finding, stays in status A until ignorewarn is passed.
        assertNotNull(result.getInteractionContext());
        assertEquals("A", Store.load("pom_xmftorder", 9000L).getString("billstatus"));
        assertEquals(List.of(9000L, 9100L), run("submit", "ignorewarn", "true").getSuccessPkIds());

        load("A", 120);
        // Switching type 51 to qtycontrol C turns the same finding into an error that refuses only
        // XO-2.
        Store.save(Scenario.bill("bd_transactiontype", "{\"id\": 51, \"qtycontrol\": \"C\"}"));
        result = run("submit");
        assertEquals("9100:生产工单变更单“XO-2” 第“1”行，基本数量小于累计入库基本数量，提交失败。\n", Scenario.errors(result));
        assertEquals(List.of(9000L), result.getSuccessPkIds());
    }

    @Test
    void auditRefusesABaseQtyBelowTheLargestReportedOperationQty() {
        // XO-1 at 85 and XO-3 at 70 both fall below the 90 reported on OP10, the larger of the two
        // operations, so OP10 is the one named. XO-2's row 2101 has no operation plan and passes.
        load("B", 85);
        Store.save(Scenario.bill("pom_xmftorder", ("{\"id\": 9200, \"billno\": \"XO-3\", \"billstatus\": \"B\", \"transactiontype\": {\"id\": 50}, \"treeentryentity\": ["
                + "{$R, \"changetype\": \"B\", \"srcbillid\": \"1000\", \"srcbillentryid\": \"2001\", \"material\": {\"id\": 600}, \"producttype\": \"C\", \"qty\": 70, \"baseqty\": 70, \"inwarmin\": 70}]}").replace("$R", ROW)));
        OperationResult result = OperationServiceHelper.executeOperate("audit", "pom_xmftorder", new Object[] {9000L, 9100L, 9200L}, Scenario.option("ignorewarn", "true"));
        // Each refused bill gets its own message; the good bill between them is audited.
        assertEquals("9000:生产工单变更单“XO-1”第“1”行，变更后基本数量小于“OP10（车削）”的已普通汇报基本数量，审核不成功。\n"
                + "9200:生产工单变更单“XO-3”第“1”行，变更后基本数量小于“OP10（车削）”的已普通汇报基本数量，审核不成功。\n", Scenario.errors(result));
        assertEquals(List.of(9100L), result.getSuccessPkIds());
        // The refused bills leave MO-1's row 2001 at its stored qty of 100.
        assertEquals(0, new BigDecimal(100).compareTo(Store.load("pom_mftorder", 1000L).getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty")));
    }

    @Test
    void auditOverwritesTheChangedRowAppendsTheNewOneAndWritesLinksLogAndCalls() {
        // With 120 and ignorewarn both bills audit; the assertions follow what XO-1 writes into
        // MO-1.
        load("B", 120);
        OperationResult result = run("audit", "ignorewarn", "true");
        assertEquals(List.of(9000L, 9100L), result.getSuccessPkIds());
        DynamicObject order = Store.load("pom_mftorder", 1000L);
        DynamicObjectCollection rows = order.getDynamicObjectCollection("treeentryentity");
        assertEquals(3, rows.size());
        // 45 matches qty minus reportqty plus repairqty: 120 − 80 + 5. The planendtime is the one
        // from row 9001.
        assertEquals("120/45/2024-03-08 18:00:00", rows.get(0).getBigDecimal("qty").toPlainString() + "/"
                + rows.get(0).getBigDecimal("unreportqty").toPlainString() + "/" + rows.get(0).getString("planendtime"));
        // Child row 2002 goes from 20 to 24, which equals both 20 × 120/100 and BOM 700's 0.2 ×
        // 120.
        assertEquals(0, new BigDecimal(24).compareTo(rows.get(1).getBigDecimal("qty")));
        assertEquals(77L, order.getLong("modifier"));
        DynamicObject added = rows.get(2);
        // Row 9002 is appended as seq 3 with pid 2001, the order row its parent 9001 changes. It
        // takes the date of row 2001's beginbookdate at midnight.
        assertEquals("3/601/6/2001/2024-03-01 00:00:00", added.getInt("seq") + "/" + added.getLong("material") + "/"
                + added.getBigDecimal("qty").toPlainString() + "/" + added.getLong("pid") + "/" + added.getString("beginbookdate"));
        // The first stock entry scales with the quantity: 200 at 100 becomes 240 at 120.
        assertEquals(0, new BigDecimal(240).compareTo(Store.load("pom_mftstock", 8001L).getDynamicObjectCollection("stockentry").get(0).getBigDecimal("demandqty")));

        DynamicObjectCollection xRows = Store.load("pom_xmftorder", 9000L).getDynamicObjectCollection("treeentryentity");
        // Each change row is linked to its order row: 9001 to 2001 and 9002 to the row just
        // created, whose id is also written back as 9002's srcbillentryid.
        assertEquals(List.of(2001L, added.getLong("id")), xRows.stream().map(r -> r.getDynamicObjectCollection("treeentryentity_lk").get(0).getLong("sid")).collect(Collectors.toList()));
        assertEquals(String.valueOf(added.getPkValue()), xRows.get(1).getString("srcbillentryid"));
        DynamicObject log = Store.records("pom_xmftorderlog").get(0);
        DynamicObject logRow = log.getDynamicObjectCollection("entryentity").get(0);
        // The log keeps the order row's beginbookdate with its time, unlike the new row's date,
        // and there is one log record per audited bill.
        assertEquals("XO-1/MO-1/2024-03-01 08:30:00", log.getString("billno") + "/" + logRow.getString("srcbillno") + "/" + logRow.getString("bookdate"));
        assertEquals(2, Store.records("pom_xmftorderlog").size());

        List<String> calls = Journal.entries().stream().map(e -> (String) e.get("call")).collect(Collectors.toList());
        assertTrue(calls.containsAll(List.of("mmc.sfc.MftOrderTechnicsService.createMftOrderTechnicsBill", "EventServiceHelper.triggerEventSubscribe")), calls.toString());
        // The eighth argument of the first KDTXUtils.executeEC call lists, under
        // autoAuditStock_OrderEntryId, XO-1's row 2001 and the new row, and nothing from XO-2's
        // row 2101.
        Object ec = Journal.entries().stream().filter(e -> e.get("call").toString().startsWith("KDTXUtils.executeEC")).findFirst().get().get("args");
        assertEquals(List.of(2001L, added.getLong("id")), ((java.util.Map<?, ?>) ((List<?>) ec).get(7)).get("autoAuditStock_OrderEntryId"));
    }

    @Test
    void aNewRowListedBeforeItsParentGetsTheParentsOrderRow() {
        load("B", 120);
        // XO-1 is rewritten with the new row 9002 listed before its parent 9001; the appended
        // order row must still get pid 2001.
        Store.save(Scenario.bill("pom_xmftorder", ("{\"id\": 9000, \"billno\": \"XO-1\", \"billstatus\": \"B\", \"transactiontype\": {\"id\": 50}, \"treeentryentity\": ["
                + "{\"id\": 9002, \"pid\": 9001, \"unit\": {\"id\": 11}, \"baseunit\": {\"id\": 11}, \"changetype\": \"A\", \"srcbillid\": \"1000\", \"material\": {\"id\": 601}, "
                + "\"producttype\": \"B\", \"qty\": 6, \"baseqty\": 6}, {\"id\": 9001, $R, \"changetype\": \"B\", \"srcbillid\": \"1000\", \"srcbillentryid\": \"2001\", "
                + "\"srcbillentryseq\": 1, \"material\": {\"id\": 600}, \"producttype\": \"C\", \"qty\": 120, \"baseqty\": 120, \"inwarmin\": 120}]}").replace("$R", ROW)));
        OperationResult result = run("audit", "ignorewarn", "true");
        assertEquals(List.of(9000L, 9100L), result.getSuccessPkIds());
        DynamicObject added = Store.load("pom_mftorder", 1000L).getDynamicObjectCollection("treeentryentity").get(2);
        assertEquals("601/2001", added.getLong("material") + "/" + added.getLong("pid"));
    }

    @Test
    void aFailedSaveOfTheOrderForANewRowRollsTheWholeAuditBack() {
        load("B", 120);
        DynamicObject order = Store.load("pom_mftorder", 1000L);
        // An entrustdept of 4 on MO-1 makes the order's own save validation demand a supplyrule on
        // each row, so writing the changes into MO-1 fails.
        order.set("entrustdept", Scenario.bill("bos_org", "{\"id\": 4}"));
        Store.save(order);
        OperationResult result = run("audit", "ignorewarn", "true");
        // One error per order row (three with the new one), joined without a separator.
        assertEquals("调用生产工单保存的方法失败：" + "委托组织有值且与生产组织不一致时，供应规则必填。".repeat(3), result.getMessage());
        // Nothing from either bill persists: MO-1 keeps qty 100, XO-2 stays in status B although
        // MO-2 is untouched, no log is written and no KDTXUtils call is journaled.
        assertEquals(0, new BigDecimal(100).compareTo(Store.load("pom_mftorder", 1000L).getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty")));
        assertEquals("B", Store.load("pom_xmftorder", 9100L).getString("billstatus"));
        assertTrue(Store.records("pom_xmftorderlog").isEmpty());
        assertTrue(Journal.entries().stream().noneMatch(e -> e.get("call").toString().startsWith("KDTXUtils")));
    }
}
