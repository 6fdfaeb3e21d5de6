/*
 * Formats scores with at most two decimals and parses whole numbers with a fallback value.
 */
package com.galtelio.edu.util;

import java.text.DecimalFormat;

/**
 * 分数显示与数字解析
 */
public class ScoreFormatter {

    /**
     * Whole scores lose the ".0": 90.0 gives "90", 92.5 gives "92.5".
     */
    public static String format(double score) {
        // DecimalFormat rounds HALF_EVEN by default, so 92.125 gives "92.12".
        return new DecimalFormat("0.##").format(score);
    }

    /**
     * The text is trimmed first; text that is not a number gives defaultValue.
     */
    public static int parseInt(String text, int defaultValue) {
        try {
            // A null text throws NullPointerException from trim instead of returning the default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
