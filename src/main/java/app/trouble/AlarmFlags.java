/*
 * The troubles that are active now, by name, such as "bank trouble"; the status line shows them.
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

    public static boolean isSet(String flag) {
        return active.contains(flag);
    }
}
