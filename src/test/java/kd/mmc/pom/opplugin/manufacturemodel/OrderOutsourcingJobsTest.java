/*
 * Covers pom_mftorder rules for rows linked to pm_om_purorderbill entries, and the alltoout
 * operation. Submit and save check that linked rows have an isinnerprocess transaction type and an
 * oprentryid and stay within the purchase entry's base qty. alltoout journals one allToOMOrder
 * call with the selected main rows and their child rows and sets their bizstatus to C. Downstream
 * bills, or a selected row that is not a main row, block the bill.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

class OrderOutsourcingJobsTest {
    @Test
    void submitChecksLinksAndTheRemainingBaseQtyOfThePurchaseEntry() {
        Scenario.load("""
                {"bd_transactiontype": [{"id": 50, "isinnerprocess": true}],
                 "pm_om_purorderbill": [{"id": 500, "billno": "OMPO-001", "billentry": [{"id": 7, "baseqty": 100}, {"id": 8, "baseqty": 50}]}],
                 "pom_mftorder": [
                  {"id": 900, "billstatus": "C", "treeentryentity": [{"id": 901, "bizsourceentryid": 7, "baseqty": 30}]},
                  {"id": 1000, "billstatus": "A", "org": {"id": 1}, "transactiontype": {"id": 50}, "treeentryentity": [
                    {"id": 11, "seq": 1, "oprentryid": 111, "bizsourcebilltypee": "pm_om_purorderbill", "bizsourceentryid": 7, "baseqty": 40},
                    {"id": 12, "seq": 2, "oprentryid": 112, "bizsourcebilltypee": "pm_om_purorderbill", "bizsourceentryid": 7, "baseqty": 50}]},
                  {"id": 2000, "billstatus": "A", "org": {"id": 1}, "transactiontype": {"id": 50}, "treeentryentity": [
                    {"id": 21, "seq": 1, "oprentryid": 121, "bizsourcebilltypee": "pm_om_purorderbill", "bizsourceentryid": 8, "baseqty": 50}]},
                  {"id": 3000, "billstatus": "A", "org": {"id": 1}, "transactiontype": {"id": 50}, "treeentryentity": [
                    {"id": 31, "seq": 1, "oprentryid": 131, "bizsourceentryid": 0}]}]}""");
        // Entry 7 allows 100 and order 900 (status C) already takes 30, leaving the 70 in the
        // message. Order 1000 asks 40 + 50 = 90, and row 1 is refused too although 40 alone would
        // fit. Order 2000 asks exactly entry 8's 50 and passes, and order 3000's bizsourceentryid
        // 0 counts as unlinked.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pom_mftorder", new Object[] {1000L, 2000L, 3000L}, null);
        assertEquals("3000:第1行分录未与工序委外订单关联，请进入‘详细信息->参考信息’页签添加。\n"
                + "1000:第1行分录基本数量超过关联的工序委外订单“OMPO-001”可受托的基本数量70。\n"
                + "1000:第2行分录基本数量超过关联的工序委外订单“OMPO-001”可受托的基本数量70。\n", Scenario.errors(result));
        assertEquals(List.of(2000L), result.getSuccessPkIds());
        assertEquals("B", Store.load("pom_mftorder", 2000L).getString("billstatus"));
    }

    @Test
    void saveRejectsLinkedRowsOutsideInternalProcessingOrWithoutAnOperation() {
        Scenario.load("""
                {"bd_transactiontype": [{"id": 50, "isinnerprocess": true}, {"id": 51}]}""");
        // No pm_om_purorderbill is stored, yet bill 3000 saves, so save succeeds without the
        // linked entry being present.
        DynamicObject[] bills = {
            Scenario.bill("pom_mftorder", """
                    {"id": 1000, "transactiontype": {"id": 51}, "treeentryentity": [
                      {"id": 11, "seq": 1, "oprentryid": 111, "bizsourcebilltypee": "pm_om_purorderbill", "bizsourceentryid": 7}, {"id": 12, "seq": 2}]}"""),
            Scenario.bill("pom_mftorder", """
                    {"id": 2000, "transactiontype": {"id": 50}, "treeentryentity": [
                      {"id": 21, "seq": 1, "oprentryid": 121, "bizsourcebilltypee": "pm_om_purorderbill", "bizsourceentryid": 8}, {"id": 22, "seq": 2, "bizsourcebilltypee": "pm_om_purorderbill", "bizsourceentryid": 8},
                      {"id": 23, "seq": 3, "bizsourcebilltypee": "pm_om_purorderbill", "bizsourceentryid": 9}]}"""),
            Scenario.bill("pom_mftorder", """
                    {"id": 3000, "transactiontype": {"id": 50}, "treeentryentity": [
                      {"id": 31, "seq": 1, "oprentryid": 131, "bizsourcebilltypee": "pm_om_purorderbill", "bizsourceentryid": 8}]}""")};
        OperationResult result = OperationServiceHelper.executeOperate("save", "pom_mftorder", bills, null);
        // Bill 1000 has type 51 without isinnerprocess, and only its linked row 1 is named. In
        // bill 2000, rows 2 and 3 are linked but lack an oprentryid and share one message joined
        // by 、, while row 1 with oprentryid 121 passes.
        assertEquals("1000:第1行分录关联了工序委外订单，生产工单的交易类型须为内部加工。\n"
                + "2000:第2、3行分录关联了工序委外订单，须有对应的工序分录。\n", Scenario.errors(result));
        assertEquals(List.of(3000L), result.getSuccessPkIds());
    }

    /**
     * Order 1000 has main rows 10 and 12 (producttype C) with child 11 under 10; order 2000 has
     * main row 20 with child 21. Tests append to this text, so it ends without closing the
     * pom_mftorder array.
     */
    private static final String ORDERS = """
            "pom_mftorder": [
              {"id": 1000, "billstatus": "C", "treeentryentity": [
                {"id": 10, "seq": 1, "producttype": "C", "bizstatus": "A"}, {"id": 11, "seq": 2, "producttype": "A", "pid": 10},
                {"id": 12, "seq": 3, "producttype": "C", "bizstatus": "A"}]},
              {"id": 2000, "billstatus": "C", "treeentryentity": [
                {"id": 20, "seq": 1, "producttype": "C", "bizstatus": "A"}, {"id": 21, "seq": 2, "producttype": "B", "pid": 20}]}""";

    @Test
    void wholeOrderToOutsourcingSendsMainRowsWithTheirChildrenAndClosesThem() {
        Scenario.load("{" + ORDERS + """
                ],"pom_mftstock": [{"id": 4000, "billstatus": "C", "orderentryid": {"id": 10}, "stockentry": [
                   {"id": 4001, "stockentry_lk": [{"sentity": "pom_mftorder", "sbillid": 1000, "sid": 10}]}]}],
                 "sfc_manftech": [{"id": 7000, "billstatus": "C", "mftentryseq": {"id": 20},
                   "billhead_lk": [{"sentity": "pom_mftorder", "sbillid": 2000, "sid": 20}]}]}""");
        // The only downstream bills, stock list 4000 and operation plan 7000, are in status C, so
        // nothing blocks.
        OperationResult result = OperationServiceHelper.executeOperate("alltoout", "pom_mftorder", new Object[] {1000L, 2000L},
                Scenario.option("billSelectRowList", "[10, 20]"));
        assertEquals(List.of(1000L, 2000L), result.getSuccessPkIds());
        // Selecting rows 10 and 20 also sends their children 11 and 21, each as bill/entry/row id;
        // row 12 is not selected and not sent.
        assertEquals(List.of(Map.of("call", "mmc.om.IOrderAllToOMOrder.allToOMOrder", "args", List.of(List.of("1000/treeentryentity/10",
                "1000/treeentryentity/11", "2000/treeentryentity/20", "2000/treeentryentity/21")))), Journal.entries());
        StringBuilder statuses = new StringBuilder();
        for (long id : new long[] {1000L, 2000L}) {
            Store.load("pom_mftorder", id).getDynamicObjectCollection("treeentryentity").forEach(row -> statuses.append(row.getString("bizstatus")));
        }
        // Sent rows get bizstatus C and row 12 keeps A, giving CCACC in row order.
        assertEquals("CCACC", statuses.toString());
    }

    @Test
    void wholeOrderToOutsourcingIsBlockedByDownstreamBillsAndWithoutAMainRow() {
        // Every kind of downstream blocker is attached here, plus order 3000, whose selected row
        // 31 is a child with producttype A.
        Scenario.load("{" + ORDERS + """
                ,{"id": 3000, "billstatus": "C", "treeentryentity": [{"id": 30, "seq": 1, "producttype": "C"}, {"id": 31, "seq": 2, "producttype": "A", "pid": 30}]}],
                 "pom_mftstock": [{"id": 4000, "billstatus": "B", "orderentryid": {"id": 10}, "stockentry": [
                     {"id": 4001, "stockentry_lk": [{"sentity": "pom_mftorder", "sbillid": 1000, "sid": 10}]}]},
                   {"id": 5000, "billstatus": "C", "orderentryid": {"id": 20}, "stockentry": [{"id": 5001}]}],
                 "im_mdc_mftproorder": [{"id": 6000, "billentry": [{"id": 6001, "billentry_lk": [{"sentity": "pom_mftstock", "sbillid": 5000, "sid": 5001}]}]}],
                 "im_transferbill": [{"id": 6100, "billentry": [{"id": 6101, "billentry_lk": [{"sentity": "pom_mftstock", "sbillid": 5000, "sid": 5001}]}]}],
                 "sfc_manftech": [{"id": 7000, "billstatus": "C", "mftentryseq": {"id": 20}}],
                 "sfc_processreportbill": [{"id": 8000, "billhead_lk": [{"sentity": "sfc_manftech", "sbillid": 7000, "sid": 7000}]}],
                 "pom_xmftstock": [{"id": 9000, "billstatus": "A", "orderentryid": {"id": 20}}, {"id": 9001, "billstatus": "C", "orderentryid": {"id": 10}}],
                 "sfc_xmanftech": [{"id": 9100, "billstatus": "B", "mftentryseq": {"id": 20}}]}""");
        OperationResult result = OperationServiceHelper.executeOperate("alltoout", "pom_mftorder", new Object[] {1000L, 2000L, 3000L},
                Scenario.option("billSelectRowList", "[10, 20, 31]"));
        // Order 1000 is blocked by stock list 4000 in status B; its pom_xmftstock 9001 in status C
        // adds nothing. Order 2000 gets one message per finding on row 20: change bills 9000 and
        // 9100 not yet audited, stock list 5000 linked from a picking bill and a transfer bill,
        // and a report bill on plan 7000. Order 3000 fails because row 31 is not a main row.
        assertEquals("1000:分录第1行下游存在未审核的单据，不允许执行自制全部转委外。\n"
                + "2000:分录第1行下游对应的组件清单存在未审核的组件清单变更单，不允许执行自制全部转委外。\n"
                + "2000:分录第1行下游对应的工序计划存在未审核的工序计划变更单，不允许执行自制全部转委外。\n"
                + "2000:分录第1行的组件清单存在领料，不允许执行自制全部转委外。\n"
                + "2000:分录第1行的组件清单存在调拨，不允许执行自制全部转委外。\n"
                + "2000:分录第1行的工序计划存在完工汇报，不允许执行自制全部转委外。\n"
                + "3000:不支持生产工单联副产品执行自制全部转委外。\n", Scenario.errors(result));
        // With every bill refused, allToOMOrder is never called.
        assertEquals(List.of(), Journal.entries());
    }
}
