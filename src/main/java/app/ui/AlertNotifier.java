/*
 * Notifications' companion under the names the watchdog uses.
 */
package app.ui;

import android.app.Notification;
import android.content.Context;

/**
 * Static wrappers so Java callers reach Notifications' companion without naming Companion; each
 * call is passed on unchanged.
 */
public final class AlertNotifier {
    private AlertNotifier() {
    }

    /**
     * Forwards to showUrgentAlert; sound goes through as given.
     */
    public static void showAlert(Context context, int id, String title, String text, boolean sound) {
        Notifications.Companion.showUrgentAlert(context, id, title, text, sound);
    }

    /**
     * Forwards to createChannels.
     */
    public static void ensureChannels(Context context) {
        Notifications.Companion.createChannels(context);
    }

    public static void notify(Context context, int id, Notification notification) {
        Notifications.Companion.postNotification(context, id, notification);
    }
}
