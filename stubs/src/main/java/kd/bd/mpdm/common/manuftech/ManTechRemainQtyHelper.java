/*
 * Small replacement of the sister module's helper (not its real code): the base quantity still to
 * be reported on each operation of the audited process plans (sfc_manftech) of order entries,
 * keyed "orderEntryId,processseq,oprno": the operation's planned quantity (operationqty) less its
 * reported base quantity (oprtotalreportbaseqty). The stand-in reads the store every time.
 */
package kd.bd.mpdm.common.manuftech;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManTechRemainQtyHelper {
    public Map<String, BigDecimal> cacheRemainBaseQtyByOrderMap(Set<Long> orderEntryIds) {
        return queryRemainBaseQtyByOrderMap(orderEntryIds, false);
    }

    public Map<String, BigDecimal> queryRemainBaseQtyByOrderMap(Set<Long> orderEntryIds, boolean fromCache) {
        Map<String, BigDecimal> remain = new HashMap<>();
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds).and("billstatus", "=", "C");
        for (DynamicObject row : QueryServiceHelper.query("sfc_manftech",
                "mftentryseq,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.operationqty,oprentryentity.oprtotalreportbaseqty", filter.toArray())) {
            remain.put(row.getLong("mftentryseq") + "," + row.getString("oprentryentity.oprparent") + "," + row.getString("oprentryentity.oprno"),
                    row.getBigDecimal("oprentryentity.operationqty").subtract(row.getBigDecimal("oprentryentity.oprtotalreportbaseqty")));
        }
        return remain;
    }
}
