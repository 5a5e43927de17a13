/*
 * Value type for a transfer destination: a DestinationKind, a number and an optional display name.
 * key() identifies a destination by kind and number only. toJson writes all three fields, and
 * equals and hashCode include the name too.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class Dest {
    public final DestinationKind kind;
    public final String number;
    public final String name;

    public Dest(DestinationKind kind, String number) {
        // The name defaults to an empty string.
        this(kind, number, "");
    }

    public Dest(DestinationKind kind, String number, String name) {
        this.kind = kind;
        this.number = number;
        this.name = name;
    }

    public final String key() {
        // The name is left out, so PHONE with 123 yields "PHONE:123" for any name; two Dests can
        // share a key yet be unequal.
        return kind + ":" + number;
    }

    public final JSONObject toJson() {
        try {
            // The kind is stored by enum name, for example "MERCHANT".
            return new JSONObject().put("kind", kind.name()).put("number", number).put("name", name);
        } catch (Throwable thrown) {
            // JSONException from put is a checked exception; rethrow lets it escape unwrapped
            // without a throws clause.
            throw rethrow(thrown);
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dest)) {
            return false;
        }
        Dest other = (Dest) o;
        if (kind != other.kind) {
            return false;
        }
        if (!Intrinsics.areEqual(number, other.number)) {
            return false;
        }
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = kind.hashCode() * 31;
        result = (result + number.hashCode()) * 31;
        return name.hashCode() + result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("Dest(kind=").append(kind).append(", number=").append(number).append(", name=")
                .append(name).append(")").toString();
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
