/*
 * An immutable pair of banner text and a long timestamp, compared by value.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class Banner {

    public final String text;
    public final long at;

    public Banner(String text, long at) {
        this.text = text;
        this.at = at;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Banner)) {
            return false;
        }
        Banner other = (Banner) o;
        // Text is compared with Intrinsics.areEqual, which treats two null texts as equal, and at
        // must match exactly.
        if (!Intrinsics.areEqual(this.text, other.text)) {
            return false;
        }
        return at == other.at;
    }

    @Override
    public final int hashCode() {
        // Equal banners share text and at, so they hash alike.
        return Long.hashCode(at) + text.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "Banner(text=" + text + ", at=" + at + ")";
    }
}
