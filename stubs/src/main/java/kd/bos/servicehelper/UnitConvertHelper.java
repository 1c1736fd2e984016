/*
 * Stand-in of the host platform (not its real code): converts a quantity of a material from one
 * unit into another by the conversions BaseDataServiceHelper.getMUConv finds. Without a
 * conversion the reason goes into the message and the answer is null.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {
    public static BigDecimal calculateNewQty(BigDecimal qty, Long desUnitId, Long srcUnitId, Long materialId, StringBuilder message) {
        DynamicObject conversion = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (conversion == null || qty == null) {
            message.append(String.format("no conversion of material %s from unit %s to unit %s", materialId, srcUnitId, desUnitId));
            return null;
        }
        return qty.multiply(new BigDecimal(conversion.getInt("numerator")))
                .divide(new BigDecimal(conversion.getInt("denominator")), MathContext.DECIMAL64);
    }
}
