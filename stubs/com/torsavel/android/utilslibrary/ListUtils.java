/*
 * Null-tolerant list checks and an ArrayList factory.
 */
package com.torsavel.android.utilslibrary;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the utils library's list helpers. */
public final class ListUtils {
    private ListUtils() {}

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNotEmpty(List<?> list) {
        return !isEmpty(list);
    }

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<>();
    }
}
