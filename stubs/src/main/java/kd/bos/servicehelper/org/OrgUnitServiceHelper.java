/*
 * Stand-in of the host platform (not its real code): organisation relations, read from records of
 * "bos_org_relation" in the store: {fromview, fromorg, toview, toorg} (for example view "05" to
 * view "10": an inventory organisation's accounting organisation).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static List<Long> getFromOrgs(String fromViewType, Long orgId, String toViewType) {
        QFilter filter = new QFilter("fromview", "=", fromViewType).and("fromorg", "=", orgId).and("toview", "=", toViewType);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", "toorg", filter.toArray())) {
            orgs.add(row.getLong("toorg"));
        }
        return orgs;
    }
}
