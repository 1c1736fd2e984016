/*
 * Pushes two order rows through the rework conversion rule. The options name the new sequence, the
 * source sequence and the mapping of operation numbers. The test checks the rework target built
 * from order 1000 against the manufacturing record of its row 2001, and the plain target built
 * from order 1100.
 */
package kd.mmc.pom.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.mmc.pom.opplugin.Scenario;

class MftOrderToManFtech4ReworkOpTest {
    @Test
    void reworkSequenceReplacesTheSequencesAndOperationsComeFromTheChosenSourceRows() {
        // Row 2001 of order 1000 has a route and manufacturing record 3000, which holds sequences
        // 1 and 2 and operations 0010 and 0020. Order 1100 has nothing of that. Org 100 relates to
        // company 200.
        Scenario.load("""
                {"bos_org": [{"id": 100}, {"id": 200, "iscompany": true}],
                 "bos_org_relation": [{"fromview": "05", "fromorg": {"id": 100}, "toview": "10", "toorg": {"id": 200}}],
                 "bd_currency": [{"id": 1, "number": "CNY"}],
                 "pom_mftorder": [
                  {"id": 1000, "org": {"id": 100}, "treeentryentity": [{"id": 2001, "processroute": {"id": 50}}]},
                  {"id": 1100, "org": {"id": 100}, "treeentryentity": [{"id": 2101}]}],
                 "sfc_manftech": [{"id": 3000, "manufactureorderid": "1000", "mftentryseq": {"id": 2001},
                  "proentryentity": [{"processseq": "1", "processseqqty": 10}, {"processseq": "2", "processseqqty": 7}],
                  "oprentryentity": [{"oprno": "0010", "oprorg": {"id": 100}, "basebatchqty": 1, "oproperation": {"id": 70}},
                                     {"oprno": "0020", "oprorg": {"id": 100}, "basebatchqty": 2, "oproperation": {"id": 71}}]}]}""");
        // maxprocessseq 3 is the number of the new sequence, and srcprocessseq 1 the source
        // sequence, with base quantity 10. oprentryentityinfo maps view numbers to source
        // operations: 0010 from 0010, 0030 from 0020, and 0040 from none.
        ConvertOperationResult result = Scenario.push("pom_mftorder_sfc_manftech_rework", "pom_mftorder", "treeentryentity",
                new long[][] {{1000, 2001}, {1100, 2101}}, Scenario.option("maxprocessseq", "3", "srcprocessseq", "1", "orderid", "1000",
                        "orderentryid", "2001", "baseprocessseqqty", "10",
                        "oprentryentityinfo", "[{\"viewoprno\":\"0010\",\"srcoprno\":\"0010\"},{\"viewoprno\":\"0030\",\"srcoprno\":\"0020\"},{\"viewoprno\":\"0040\"}]"));
        assertTrue(result.isSuccess());
        DynamicObject rework = result.getTargets().get(0);
        DynamicObjectCollection sequences = rework.getDynamicObjectCollection("proentryentity");
        // Both source sequences are replaced by one rework sequence 3 of type D. It refers to
        // sequence 1 and carries quantity and base quantity 10.
        assertEquals(1, sequences.size());
        assertEquals(List.of("3", "D", "返工工序", "1", 10L, 10L), List.of(sequences.get(0).getString("processseq"), sequences.get(0).getString("processseqtype"),
                sequences.get(0).getString("processseqname"), sequences.get(0).getString("processreference"),
                sequences.get(0).getBigDecimal("processseqqty").longValue(), sequences.get(0).getBigDecimal("baseprocessseqqty").longValue()));
        DynamicObjectCollection operations = rework.getDynamicObjectCollection("oprentryentity");
        assertEquals(3, operations.size());
        // Each operation renders as oprno/oprnonum/oprparent/operation id/base batch
        // qty/accounting org. 0010 copies source 0010 (operation 70, batch 1), oprnonum is its
        // number 10, and the parent is the new sequence 3.
        assertEquals("0010/10/3/70/1/200", row(operations.get(0)));
        // 0030 takes operation 71 and batch 2 from source 0020 but keeps its own view number,
        // giving oprnonum 30.
        assertEquals("0030/30/3/71/2/200", row(operations.get(1)));
        // With no source row, 0040 has operation 0, batch 1 and accounting org 0.
        assertEquals("0040/40/3/0/1/0", row(operations.get(2)));
        // The currency is still set to id 1 on the row without a source.
        assertEquals(1L, operations.get(2).getLong("currencyfield.id"));
        // Company 200 comes from the relation of org 100 to org 200.
        assertEquals(200L, rework.getLong("accountingorg.id"));
        DynamicObject plain = result.getTargets().get(1);
        // The options name order 1000 and its row 2001; the target of order 1100 gets no
        // operations but still gets accounting org 200.
        assertTrue(plain.getDynamicObjectCollection("oprentryentity").isEmpty());
        assertEquals(200L, plain.getLong("accountingorg.id"));
    }

    private static String row(DynamicObject operation) {
        return operation.getString("oprno") + "/" + operation.getInt("oprnonum") + "/" + operation.getInt("oprparent") + "/"
                + operation.getLong("oproperation.id") + "/" + operation.getBigDecimal("basebatchqty").intValue() + "/" + operation.getLong("opraccountingorg.id");
    }
}
