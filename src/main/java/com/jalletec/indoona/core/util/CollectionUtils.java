package com.jalletec.indoona.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public interface Predicate<T> {
        boolean test(T item);
    }

    /**
     * Returns a new list of the items the predicate accepts, in their original order.
     */
    public static <T> List<T> filter(Collection<T> items, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
