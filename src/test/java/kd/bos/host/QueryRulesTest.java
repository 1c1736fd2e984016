/*
 * Checks how the query helpers read the in-memory store after it is filled from JSON. An
 * entry-level filter returns one result row per matching entry row, with header values repeated on
 * each. An "in" filter compares ids by numeric value whether they were parsed as Integer or Long.
 * Aliases and reference paths can be read back from a DataSet and from a loaded object. Each test
 * reloads ORDERS through Scenario.load, so the tests share no records.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.opplugin.Scenario;

/** The query rules the jobs rest on. */
class QueryRulesTest {
    /**
     * MO-1 has entry rows in plan status C and B and refers to transaction type 7, whose
     * qtycontrol is C. MO-2 has a single B row and no transaction type.
     */
    private static final String ORDERS = """
            {"pom_mftorder": [
              {"id": 1000, "billno": "MO-1", "transactiontype": {"id": 7}, "treeentryentity": [
                {"id": 101, "seq": 1, "planstatus": "C"}, {"id": 102, "seq": 2, "planstatus": "B"}]},
              {"id": 2000, "billno": "MO-2", "treeentryentity": [{"id": 201, "seq": 1, "planstatus": "B"}]}],
             "bd_transactiontype": [{"id": 7, "qtycontrol": "C"}]}""";

    @Test
    void entryFilterKeepsRowsNotBillsAndRepeatsHeaderValues() {
        Scenario.load(ORDERS);
        // The != C condition drops only row 101, so rows 102 (MO-1) and 201 (MO-2) remain: two
        // result rows, one per entry row, not one per bill.
        DynamicObjectCollection rows = QueryServiceHelper.query("pom_mftorder", "billno,treeentryentity.id",
                new QFilter("treeentryentity.planstatus", "!=", "C").toArray());
        assertEquals(2, rows.size());
        assertEquals("MO-1", rows.get(0).getString("billno"));
        // The surviving row of MO-1 carries MO-1's billno next to its own entry id 102.
        assertEquals(102L, rows.get(0).getLong("treeentryentity.id"));
        assertEquals(201L, rows.get(1).getLong("treeentryentity.id"));
    }

    @Test
    void inComparesIntegerAndLongIdsByValue() {
        Scenario.load(ORDERS);
        // fastjson parses 101 and 201 as Integer and the third, too large for an int, as Long, so
        // the array mixes both types; the third id matches no row.
        Object[] ids = ((com.alibaba.fastjson.JSONArray) JSON.parse("[101,201,2203040774260574208]")).toArray();
        QFilter filter = new QFilter("treeentryentity.id", "in", ids);
        // and() adds the condition to the same filter: of 101 and 201, only 101 is in status C,
        // which leaves one row.
        filter.and("treeentryentity.planstatus", "=", "C");
        DynamicObjectCollection rows = QueryServiceHelper.query("pom_mftorder", "treeentryentity.id", filter.toArray());
        assertEquals(1, rows.size());
        // Comparing get() with 101L checks that the id comes back as a Long even though the filter
        // value was an Integer.
        assertEquals(101L, rows.get(0).get("treeentryentity.id"));
    }

    @Test
    void aliasesAndReferencesReadAsWrittenAndFollowTheReference() {
        Scenario.load(ORDERS);
        List<String> seen = new ArrayList<>();
        // The select list mixes an alias without "as", an alias with "as" followed by a trailing
        // space, a bare reference field and a path through that reference; sorting by seq
        // descending puts row 102 first.
        try (DataSet ds = QueryServiceHelper.queryDataSet("t", "pom_mftorder",
                "billno,treeentryentity.id entryID,treeentryentity.seq as rowseq ,transactiontype,transactiontype.qtycontrol",
                new QFilter("id", "=", 1000).toArray(), "treeentryentity.seq desc")) {
            for (Row row : ds) {
                // The bare reference field yields the id 7, and the path reads qtycontrol from the
                // referenced bd_transactiontype record.
                seen.add(row.getLong("entryID") + "/" + row.getString("rowseq") + "/" + row.get("transactiontype") + "/" + row.getString("transactiontype.qtycontrol"));
            }
        }
        assertEquals(List.of("102/2/7/C", "101/1/7/C"), seen);
        // Loading the bill directly must resolve the same reference path as the query.
        DynamicObject loaded = Store.load("pom_mftorder", 1000L);
        assertEquals("C", loaded.getString("transactiontype.qtycontrol"));
    }
}
