/*
 * Audits three pom_mftorderreport bills against order MO-1 in one call and checks each expected
 * outcome. MR-1 and MR-2 pass, and their rows feed an order-quantity update, inventory bills and a
 * direct send. MR-3 fails two validators and is left unaudited. Journal records the host calls the
 * audit makes, and Store holds the generated im_mdc_mftmanuinbill bills.
 */
package kd.mmc.pom.opplugin.mftreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

class POMMftorderReportAuditOpTest {
    @Test
    void auditUpdatesQuantitiesStocksInAndSendsDirectlyUnlessAValidatorFails() {
        // Only rows with matertype C and isautowarehouse stock in. Row 53 of MR-1 is type B. Order
        // row 2002 has directsend, and MR-1's transaction type 801 enables reportautodirectsend
        // while MR-2's 802 does not.
        Scenario.load("""
                {"pom_mftorder": [{"id": 1000, "billno": "MO-1", "treeentryentity": [
                   {"id": 2001, "planstatus": "C", "bizstatus": "A"}, {"id": 2002, "planstatus": "C", "bizstatus": "A", "directsend": true}]}],
                 "bos_coderule": [{"id": 9, "entity": "im_mdc_mftmanuinbill", "prefix": "MI-"}],
                 "mpdm_directsendrule": [{"id": 8, "entity": "pom_mftorderreport", "org": {"id": 100}}],
                 "pom_mftorderreport": [
                  {"id": 5001, "billno": "MR-1", "billstatus": "B", "org": {"id": 100}, "transactiontype": {"id": 801, "reportautodirectsend": true},
                   "sumentry": [
                    {"id": 51, "isautowarehouse": true, "manufactureentryid": {"id": 2001}, "mftentryid": 2001, "matertype": "C", "orgfield": {"id": 100}},
                    {"id": 52, "isautowarehouse": true, "manufactureentryid": {"id": 2002}, "mftentryid": 2002, "matertype": "C", "orgfield": {"id": 100}},
                    {"id": 53, "mftentryid": 2001, "matertype": "B"}]},
                  {"id": 5002, "billno": "MR-2", "billstatus": "B", "org": {"id": 100}, "transactiontype": {"id": 802},
                   "sumentry": [{"id": 61, "isautowarehouse": true, "manufactureentryid": {"id": 2002}, "mftentryid": 2002, "matertype": "C"}]},
                  {"id": 5003, "billno": "MR-3", "billstatus": "B", "org": {"id": 100}, "sumentry": [
                    {"id": 71, "seq": 1, "mftentryid": 2001, "matertype": "C", "completqty": 5, "qualifyqty": 4},
                    {"id": 72, "seq": 2, "mftentryid": 9999, "matertype": "C"}]}]}""");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "pom_mftorderreport", new Object[] {5001L, 5002L, 5003L}, null);
        // Row 72 points at order row 9999, which does not exist. Row 71 completes 5 but accounts
        // for only 4 qualified, with the other quantities absent. The missing-row error is
        // expected first.
        assertEquals("5003:第2行分录对应的生产工单分录不存在，审核失败。\n5003:第1行分录的完工数量须等于合格、让步合格、报废、返修与返工数量之和。\n",
                Scenario.errors(result));
        assertEquals(List.of(5001L, 5002L), result.getSuccessPkIds());
        // A validator failure leaves the whole bill at B.
        assertEquals("B", Store.load("pom_mftorderreport", 5003L).getString("billstatus"));
        List<Map<String, Object>> calls = Journal.entries();
        assertEquals(2, calls.size());
        // Argument 7 of the first call lists one order row per C-type row of the passing bills:
        // 2001 from row 51, 2002 from row 52 and 2002 from row 61. Type B row 53 is left out.
        assertEquals(Map.of("orderEntryIdList", List.of(2001L, 2002L, 2002L), "orderName", "pom_mftorder"), ((List<?>) calls.get(0).get("args")).get(7));
        // Only row 52 of bill 5001 qualifies for direct send. Its order row has directsend and its
        // bill's type enables it; row 61's type does not.
        assertEquals(Map.of("100-100-5001", List.of(52)),
                JSON.parseObject((String) ((List<?>) calls.get(1).get("args")).get(1)).get("orgAndEntryIds"));
        List<DynamicObject> inbound = Store.records("im_mdc_mftmanuinbill");
        // Bill numbers come from the code rule's MI- prefix in sequence.
        assertEquals(List.of("MI-0001", "MI-0002"), inbound.stream().map(bill -> bill.getString("billno")).toList());
        // One inbound bill per remaining auto-warehouse row: 51 from MR-1 and 61 from MR-2. Row
        // 52, which went to direct send, gets none.
        assertEquals(List.of(51L, 61L), inbound.stream().map(bill -> bill.getDynamicObjectCollection("billentry").get(0).get("srcbillentryid")).toList());
        assertEquals(1, inbound.get(0).getDynamicObjectCollection("billentry").size());
    }
}
