/*
 * Small replacement of the sister module's helper (not its real code): a material's quantity in
 * another unit, rounded to that unit's precision (precisionaccount "2" rounds down, "3" up, any
 * other half up).
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BillUnitAndQtytHelper {
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        if (Objects.equals(srcUnit.getPkValue(), desUnit.getPkValue())) {
            return qty;
        }
        DynamicObject conversion = BaseDataServiceHelper.getMUConv(material.getLong("id"), srcUnit.getLong("id"), desUnit.getLong("id"));
        if (conversion == null) {
            return qty;
        }
        BigDecimal converted = qty.multiply(new BigDecimal(conversion.getInt("numerator")))
                .divide(new BigDecimal(conversion.getInt("denominator")), MathContext.DECIMAL64);
        String precisionAccount = desUnit.getString("precisionaccount");
        RoundingMode mode = "2".equals(precisionAccount) ? RoundingMode.DOWN : "3".equals(precisionAccount) ? RoundingMode.UP : RoundingMode.HALF_UP;
        return converted.setScale(desUnit.getInt("precision"), mode);
    }
}
