/*
 * The troubles that are active now, by name, such as "bank trouble", set when one starts and
 * cleared when it is over.
 */
package app.trouble;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AlarmFlags {
    private static final Set<String> active = Collections.synchronizedSet(new LinkedHashSet<>());

    private AlarmFlags() {
    }

    public static void set(String flag) {
        active.add(flag);
    }

    public static void clear(String flag) {
        active.remove(flag);
    }
}
