/*
 * Read-only lists built from arrays, and a list's last index.
 */
package app.collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ListUtils {
    public static <T> List<T> listOf(T[] items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    public static <T> List<T> asList(T[] items) {
        return Arrays.asList(items);
    }

    public static int lastIndex(List<?> list) {
        return list.size() - 1;
    }
}
