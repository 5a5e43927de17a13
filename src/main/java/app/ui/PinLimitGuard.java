/*
 * Keeps a process-wide pause deadline and log and notify timestamps in static volatile fields.
 * pauseForPinLimit sets the deadline, isPaused reads it and logs, and matchesPinLimit tells a
 * caller whether reply text contains the PIN-limit phrase.
 */
package app.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.text.Regex;

// Pauses USSD for a while after Telesom replies that the PIN limit was reached.
public abstract class PinLimitGuard {

    public static final Regex pinLimitPattern = new Regex("pin\\s*limit\\s*reached");
    public static volatile long pausedUntil = 0L;      // epoch ms; 0 = not paused
    public static volatile long lastNotifiedAt = 0L;   // one ping an hour max
    public static volatile long lastLoggedAt = 0L;     // still-paused log line cadence
    private static final long pinPauseMs = 15L * 60 * 1000;
    private static final long renotifyAfterMs = 60L * 60 * 1000; // one ping an hour max

    // True while a PIN-limit pause is running; logs the still-paused state at most once a minute.
    public static boolean isPaused() {
        long now = System.currentTimeMillis();
        // Example: a pause started at 10:00 sets pausedUntil to 10:15, so this returns true at
        // 10:14:59 and false from 10:15. With pausedUntil at 0 it is always false.
        if (now >= pausedUntil) return false;
        if (now - lastLoggedAt > 60_000L) {
            lastLoggedAt = now;
            AppLog.log("USSD", "paused: Telesom said PIN limit reached" + " — next try at " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(pausedUntil)));
        }
        return true;
    }

    // Starts a pause. Returns true only when a notification is due (at most once an hour).
    public static boolean pauseForPinLimit() {
        long now = System.currentTimeMillis();
        // Each call restarts the 15-minute window from now instead of adding to it.
        pausedUntil = now + pinPauseMs;
        AppLog.log("USSD", "Telesom: PIN limit reached — USSD paused until " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(pausedUntil)));
        // The first call ever notifies, because lastNotifiedAt starts at 0.
        if (now - lastNotifiedAt < renotifyAfterMs) return false; // repeats keep paused + log, stay quiet
        lastNotifiedAt = now;
        return true;
    }

    public static boolean matchesPinLimit(String text) {
        // find() searches anywhere in the text, so the phrase may sit inside a longer reply.
        return pinLimitPattern.toPattern().matcher(text).find();
    }

}
