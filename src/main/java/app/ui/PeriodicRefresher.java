/*
 * A self-rescheduling task that runs Watchdog.runChecks every five seconds once
 * Watchdog.appContext is set.
 */
package app.ui;

import android.content.Context;

// Runs the watchdog checks while a context is set and repeats every five seconds.
public final class PeriodicRefresher implements Runnable {
    @Override
    public void run() {
        Context ctx = Watchdog.appContext;
        if (ctx != null) {
            try {
                // Any Exception from the checks is dropped so the loop keeps going.
                Watchdog.runChecks(ctx);
            } catch (Exception ignored) {}
        }
        // Rescheduling happens on every run, even without a context or after a failure, so posting
        // this task twice would run two loops.
        Watchdog.mainHandler.postDelayed(this, 5000L);
    }
}
