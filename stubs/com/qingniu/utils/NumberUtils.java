package com.qingniu.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Stand-in for the Qingniu SDK's number formatting helper. */
public final class NumberUtils {
    private NumberUtils() {}

    /** The value rounded half up to the given number of decimals, as plain text. */
    public static String getPrecisionShow(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
