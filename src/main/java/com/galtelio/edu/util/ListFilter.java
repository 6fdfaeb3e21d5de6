/*
 * Copies the items that pass a predicate into a new ArrayList, keeping their original order; the
 * input list is left unchanged.
 */
package com.galtelio.edu.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回满足条件的元素组成的新列表
 */
public class ListFilter {

    public interface Predicate<T> {
        boolean test(T item);
    }

    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        for (T item : list) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
