/*
 * Small helpers for numeric strings and BigDecimal values.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * 数值转换
 */
public class BigDecimalUtil {

    /**
     * 转为 BigDecimal，空值为 0
     */
    public static boolean isNumber(String value) {
        // After trimming, accepts an optional minus, digits and an optional fraction: -12.5
        // passes, while 1., .5 and +1 do not.
        return value != null && value.trim().matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean lessZero(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    public static BigDecimal transDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Non-numeric text such as abc throws NumberFormatException; null or blank input has
        // already become zero.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
