/*
 * Stand-in of the host platform (not its real code): unit conversions of materials, computed from
 * records of "bd_measureunitconv" in the store: {material (master, optional), srcunit, desunit,
 * numerator, denominator}, meaning 1 srcunit = numerator/denominator desunit. A record for the
 * material wins over one without a material; a record the other way round is used inverted.
 * The store keeps no cache of base data, so clearing it has nothing to do.
 */
package kd.bos.servicehelper.basedata;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class BaseDataServiceHelper {
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (Objects.equals(srcUnitId, desUnitId)) {
            return conversion(1, 1);
        }
        DynamicObject found = null;
        boolean inverted = false;
        for (DynamicObject record : Store.records("bd_measureunitconv")) {
            long material = record.getLong("material");
            boolean forward = Objects.equals(record.getLong("srcunit"), srcUnitId) && Objects.equals(record.getLong("desunit"), desUnitId);
            boolean backward = Objects.equals(record.getLong("srcunit"), desUnitId) && Objects.equals(record.getLong("desunit"), srcUnitId);
            if ((forward || backward) && (material == 0 || Objects.equals(material, materialId)) && (found == null || material != 0)) {
                found = record;
                inverted = backward;
            }
        }
        if (found == null) {
            return null;
        }
        return inverted ? conversion(found.getInt("denominator"), found.getInt("numerator"))
                : conversion(found.getInt("numerator"), found.getInt("denominator"));
    }

    public static void clearCache(DynamicObject dataEntity) {
    }

    private static DynamicObject conversion(int numerator, int denominator) {
        DynamicObject conversion = new DynamicObject(new DynamicObjectType("bd_measureunitconv"));
        conversion.set("numerator", numerator);
        conversion.set("denominator", denominator);
        return conversion;
    }
}
