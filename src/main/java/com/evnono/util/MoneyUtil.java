/*
 * Formats money amounts for display, either as fixed two-decimal text or scaled to a Chinese unit.
 */
package com.evnono.util;

import java.util.Locale;

public class MoneyUtil {

    /** An amount scaled to a unit: number in 万 or 亿 when large, otherwise in 元. */
    public static class FormatResult {
        public double number;
        public String unit;
    }

    public static String formatWithTwoDecimal(double value) {
        // Locale.US keeps the decimal separator a '.' whatever the device language, so 3.456 gives
        // "3.46".
        return String.format(Locale.US, "%.2f", value);
    }

    /** As formatWithTwoDecimal, but 0 (also a missing value) gives "". */
    public static String formatWithTwoDecimalOrEmpty(double value) {
        return value == 0 ? "" : formatWithTwoDecimal(value);
    }

    public static FormatResult formatForResult(double value) {
        FormatResult result = new FormatResult();
        // For example, 123456 gives 12.3456 in 万 and 250000000 gives 2.5 in 亿. The number is not
        // rounded here, and negative values stay in 元.
        if (value >= 100000000) {
            result.number = value / 100000000;
            result.unit = "亿";
        } else if (value >= 10000) {
            result.number = value / 10000;
            result.unit = "万";
        } else {
            result.number = value;
            result.unit = "元";
        }
        return result;
    }
}
