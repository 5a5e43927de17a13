/*
 * Dialog button handler whose constructor sets kind. The three-argument constructor with two
 * strings builds a help button that opens a chat with a prefilled message. The one with a
 * CompatWrapper and an Action clears the stored bank-service lock and failure state, then hands
 * done to checkBankLock. payload and extra are untyped and are cast back in onClick according to
 * kind.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.compat.CompatWrapper;
import app.functions.Action;
import app.notify.NotificationCanceller;
import app.trouble.AlarmFlags;
import com.example.exchangeautomation.MainActivity;

import kotlin.Unit;

// onClick handlers for AlertDialogs shown by MainActivity.
public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    public final Object extra;

    public DialogActionListener(MainActivity activity, CompatWrapper payload, Action extra) {
        kind = 1;
        this.activity = activity;
        this.payload = payload;
        this.extra = extra;
    }

    public DialogActionListener(String name, String title, MainActivity activity) {
        kind = 0;
        this.payload = name;
        this.extra = title;
        this.activity = activity;
    }

    /** Code 1 clears the activity log and code 4 the reports log, from their Clear buttons. */
    public DialogActionListener(MainActivity activity, int code) {
        kind = code;
        this.activity = activity;
        this.payload = null;
        this.extra = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Help button: opens a WhatsApp chat with the setup name and title pre-filled.
            case 0:
                String name = (String) payload;
                String title = (String) extra;
                // Uri.encode escapes the spaces and punctuation in the message so it can go in the
                // link's text query parameter.
                String encoded = Uri.encode("Salaan, I'm stuck on " + name + " setup: " + title);
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://wa.me/15550100000?text=" + encoded)));
                } catch (Exception ignored) {}
                break;
            case 4:
                ReportLog.clear(activity);
                activity.showMessage("Reports cleared", false);
                ActivityLog.changed();
                break;
            // Unlocks the bank service and lets one bank try through, then passes the action on.
            default:
                // Code 1 has nothing to unlock: it clears the activity log.
                if (payload == null) {
                    ActivityLog.clear(activity);
                    activity.showMessage("Activities cleared", false);
                    break;
                }
                CompatWrapper compatWrapper = (CompatWrapper) this.payload;
                Action done = (Action) this.extra;
                // The check and reset run while holding the UssdRunner.instance monitor, so code
                // that syncs on that object never sees the counters half-cleared.
                synchronized (UssdRunner.instance) {
                    if (UssdRunner.isKaafiLocked(activity)) {
                        // apply updates the in-memory preferences at once, so a following
                        // isKaafiLocked check already sees the lock removed and the one-try flag
                        // set.
                        Notifications.Companion.getSecureStore().getPreferences(activity).edit()
                                .remove("bank_kaafi_locked_at")
                                .putBoolean("bank_kaafi_unlock_try", true)
                                .apply();
                        UssdRunner.failCount = 0;
                        UssdRunner.firstFailAt = 0L;
                        UssdRunner.recentTries.clear();
                        new NotificationCanceller(activity).cancel(2019);
                        AlarmFlags.clear("bank trouble");
                        AppLog.log("BANK", "customer says Telesom unlocked the bank service: one bank try allowed");
                        AlertSender.report(activity, "destination_changed",
                                "You said Telesom unlocked the bank service: Courier tries the bank once");
                    }
                }
                // This runs outside the lock and whether or not a lock was cleared, so done always
                // goes through checkBankLock.
                compatWrapper.runWithUnlockCheck(() -> { done.invoke(); return Unit.INSTANCE; });
                break;
        }
    }
}
