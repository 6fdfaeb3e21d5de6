/*
 * Returns the value, or the default when the value is null; an empty string is returned as is.
 */
package com.galtelio.edu.util;

public class StringUtils {

    public static String orDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }
}
