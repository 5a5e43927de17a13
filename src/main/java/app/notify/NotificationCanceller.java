/*
 * Takes one of the app's notifications down by its id.
 */
package app.notify;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public final class NotificationCanceller {
    private final Context context;

    public NotificationCanceller(Context context) {
        this.context = context;
    }

    public void cancel(int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }
}
