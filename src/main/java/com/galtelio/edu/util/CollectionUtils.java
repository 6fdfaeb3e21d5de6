/*
 * Emptiness checks that accept null, and joining of collections or arrays into one separated
 * string.
 */
package com.galtelio.edu.util;

import java.util.Arrays;
import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static String join(Collection<?> collection, String separator) {
        StringBuilder sb = new StringBuilder();
        // Items go through StringBuilder.append, so a null item becomes "null". Example: "a","b"
        // with "," give "a,b". A leading item that prints as empty text adds nothing, so the next
        // item gets no separator before it.
        for (Object item : collection) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static String join(Object[] array, String separator) {
        return join(Arrays.asList(array), separator);
    }
}
