/*
 * Stand-in of the host platform (not its real code): the target bills of a conversion. Asked for
 * the bill's entity key it gives one item per bill; asked for an entry key, one item per row the
 * bills hold at that moment. An item keeps its attached values for the life of the set.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExtendedDataEntitySet {
    private final String entityKey;
    private final List<DynamicObject> bills;
    private final Map<DynamicObject, ExtendedDataEntity> items = new IdentityHashMap<>();

    /** Host side: the set over these bills of the entity. */
    public ExtendedDataEntitySet(String entityKey, List<DynamicObject> bills) {
        this.entityKey = entityKey;
        this.bills = bills;
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        List<ExtendedDataEntity> found = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (key.equals(entityKey)) {
                found.add(item(bill));
            } else if (bill.values().get(key) instanceof DynamicObjectCollection) {
                bill.getDynamicObjectCollection(key).forEach(row -> found.add(item(row)));
            }
        }
        return found.toArray(new ExtendedDataEntity[0]);
    }

    /** Host side: the one item that wraps this bill or row. */
    public ExtendedDataEntity item(DynamicObject dataEntity) {
        return items.computeIfAbsent(dataEntity, ExtendedDataEntity::new);
    }
}
