/*
 * Rounds percentages with BigDecimal so that the decimal places are fixed.
 */
package com.huawei.hpc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值格式化工具类
 */
public class FormatUtil {
    /**
     * part占total的百分比，保留scale位小数，例如(8, 10, 2)得80.0
     */
    public static double getPercentNumber(double part, double total, int scale) {
        // For (1, 3, 2), 33.333… rounds HALF_UP to 33.33; a zero total yields Infinity or NaN,
        // which BigDecimal.valueOf rejects with NumberFormatException.
        return BigDecimal.valueOf(part * 100 / total).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
