/* Stand-in for the platform: unit conversion by the rates stored in bd_measureunitconv (unit,
 * baseunit, numerator, denominator and, for a rate of one material only, material). */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UnitConvertHelper {

    /** The quantity in the base unit of qty given in unit; null, with errMsg, when no rate is known. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long baseUnitId, Long unitId, Long materialId,
            StringBuilder errMsg) {
        if (baseUnitId.equals(unitId)) {
            return qty;
        }
        DynamicObject rate = null;
        for (DynamicObject conv : DataStore.loadAll("bd_measureunitconv")) {
            boolean sameUnits = unitId.equals(conv.getLong("unit")) && baseUnitId.equals(conv.getLong("baseunit"));
            long material = conv.getLong("material");
            if (sameUnits && material == materialId) {
                rate = conv;
            } else if (sameUnits && material == 0L && rate == null) {
                rate = conv;
            }
        }
        if (rate == null) {
            errMsg.append(String.format("计量单位 %1$s 到 %2$s 没有换算率。", unitId, baseUnitId));
            return null;
        }
        return qty.multiply(rate.getBigDecimal("numerator"))
                .divide(rate.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
