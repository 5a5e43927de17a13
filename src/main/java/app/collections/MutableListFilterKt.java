/*
 * Removes, in one pass and in place, every element of an ArrayList for which the callback returns
 * true, and keeps the survivors in their original order.
 */
package app.collections;

import kotlin.jvm.internal.Intrinsics;
import app.functions.Callback;
import java.util.ArrayList;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;

public abstract class MutableListFilterKt {
    // Moves the elements to keep to the front, then trims the remaining tail.
    public static void removeWhereInPlace(ArrayList arrayList, Callback callback) {
        Intrinsics.checkNotNullParameter(arrayList, "<this>");
        // i counts the kept elements and is the next write slot; it never passes the read index,
        // so no element is overwritten before it has been read.
        int i = 0;
        IntIterator it = IntProgression.Companion.fromClosedRange(0, CollectionsKt.getLastIndex(arrayList), 1).iterator();
        while (it.hasNext()) {
            int index = it.nextInt();
            Object element = arrayList.get(index);
            if (!((Boolean) callback.invoke(element)).booleanValue()) {
                if (i != index) {
                    arrayList.set(i, element);
                }
                i++;
            }
        }
        // Example: size 5 with the elements at 1 and 3 removed leaves i = 3, so index 4 and then
        // index 3 are removed; deleting from the end avoids shifting what remains.
        if (i < arrayList.size()) {
            int lastIndex = CollectionsKt.getLastIndex(arrayList);
            if (i > lastIndex) {
                return;
            }
            while (true) {
                arrayList.remove(lastIndex);
                if (lastIndex == i) {
                    return;
                } else {
                    lastIndex--;
                }
            }
        }
    }
}
