/*
 * Zero tests for numeric values; BigDecimal is tested by its sign, so 0.00 counts as zero.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;

public final class MathUtils {

    public static boolean isZero(BigDecimal value) {
        return value.signum() == 0;
    }

    /**
     * Null or non-numeric input returns false; Long and Integer are compared directly before the
     * fallback to ConvertUtils.
     */
    public static boolean isZeroNumber(Object value) {
        if (value instanceof BigDecimal) {
            return isZero((BigDecimal) value);
        } else if (value instanceof Long) {
            return ((Long) value) == 0L;
        } else if (value instanceof Integer) {
            return ((Integer) value) == 0;
        } else if (value instanceof Number) {
            return ConvertUtils.equalValue(BigDecimal.ZERO, value);
        }
        return false;
    }
}
