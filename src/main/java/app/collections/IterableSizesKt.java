/*
 * Gives a size hint for any Iterable: exact for a Collection, a fixed guess of 10 otherwise, and
 * it never iterates the input.
 */
package app.collections;

import kotlin.jvm.internal.Intrinsics;
import java.util.Collection;

public abstract class IterableSizesKt {
    // Uses the real size for collections and falls back to 10 otherwise.
    public static int sizeOrDefault(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
