/*
 * The diary under the name the watchdog uses; it writes through AppLog.
 */
package app.ui;

public final class Diary {
    private Diary() {
    }

    public static void log(String tag, String message) {
        AppLog.log(tag, message);
    }
}
