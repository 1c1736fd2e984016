/*
 * Child orders of manufacturing-order entries. A child order's entry names the parent order entry
 * it was generated from in bizsourceentryid (the business-source link that generated bills carry).
 */
package kd.mmc.pom.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderGenChildOrderUtils {
    /**
     * 删除子订单：在 entityName 的订单中删除由已删除的父订单分录生成的分录，不再有分录的子订单整单删除。
     * Runs inside the caller's transaction, so a failure rolls the caller's save back too.
     *
     * @param entityName      子订单实体编码
     * @param orderIds        父订单ID（分录ID已在库内唯一，按分录即可找到子订单）
     * @param removedEntryIds 父订单中已删除的分录ID
     */
    public static void batchDeleteChildOrder(String entityName, Set<Object> orderIds, Set<Object> removedEntryIds) {
        QFilter filter = new QFilter("treeentryentity.bizsourceentryid", "in", removedEntryIds);
        List<DynamicObject> changed = new ArrayList<>();
        List<Object> emptied = new ArrayList<>();
        for (DynamicObject childOrder : BusinessDataServiceHelper.load(entityName, "id,treeentryentity.bizsourceentryid", filter.toArray())) {
            DynamicObjectCollection entries = childOrder.getDynamicObjectCollection("treeentryentity");
            entries.removeIf(entry -> removedEntryIds.contains(entry.getLong("bizsourceentryid")));
            if (entries.isEmpty()) {
                emptied.add(childOrder.getPkValue());
            } else {
                changed.add(childOrder);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        if (!emptied.isEmpty()) {
            DeleteServiceHelper.delete(entityName, new QFilter("id", "in", emptied).toArray());
        }
    }
}
