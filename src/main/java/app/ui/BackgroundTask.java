/*
 * A Runnable that carries one of two jobs, picked by constructor: finishing an update-file check
 * for MainActivity, or handling a confirmation SMS for SmsReceiver. The generic fields hold
 * different types per mode, and run() casts them back, so each constructor's types must match its
 * mode.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.widget.TextView;

import com.example.exchangeautomation.MainActivity;
import com.example.exchangeautomation.SmsReceiver;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.regex.Matcher;

public final class BackgroundTask implements Runnable {

    /**
     * In mode 0, owner, context, matcher and pendingResult hold a File, a MainActivity, the button
     * TextView and the status TextView. In mode 1 they hold SmsReceiver, Context, Matcher and
     * PendingResult.
     */
    public final int mode;
    public final Object owner;
    public final Context context;
    public final Object matcher;
    public final String body;
    public final Object pendingResult;

    public BackgroundTask(SmsReceiver owner, Context context, Matcher matcher, String body,
            BroadcastReceiver.PendingResult pendingResult) {
        mode = 1;
        this.owner = owner;
        this.context = context;
        this.matcher = matcher;
        this.body = body;
        this.pendingResult = pendingResult;
    }

    public BackgroundTask(String body, File owner, MainActivity context, TextView matcher,
            TextView pendingResult) {
        mode = 0;
        this.body = body;
        this.owner = owner;
        this.context = context;
        this.matcher = matcher;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
        File file = (File) owner;
        MainActivity mainActivity = (MainActivity) context;
        TextView button = (TextView) matcher;
        TextView status = (TextView) pendingResult;
        // A non-null body is the error text, so the file is deleted and the error shown. Null
        // means the check passed, and the file is kept as verifiedUpdateFile.
        if (body != null) {
            file.delete();
            mainActivity.showUpdateError(button, status, body);
        } else {
            mainActivity.verifiedUpdateFile = file;
            AppLog.log("UPDATE", file.getName() + " checked: fingerprint, app, version and key all match");
            mainActivity.onUpdateVerified(button, status);
        }
        break;
        }
        default: {
        BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.pendingResult;
        Matcher matcher = (Matcher) this.matcher;
        try {
            Intrinsics.checkNotNull(context);
            // The matcher must already have matched with three non-null groups, which are passed
            // on in order. A missing group makes checkNotNull throw, and the catch below logs
            // it.
            String group = matcher.group(1);
            Intrinsics.checkNotNull(group);
            String group2 = matcher.group(2);
            Intrinsics.checkNotNull(group2);
            String group3 = matcher.group(3);
            Intrinsics.checkNotNull(group3);
            SmsReceiver.handleConfirmationSms(context, group, group2, group3, body);
        } catch (Exception e) {
            AppLog.log("SMS", "confirmation not handled: " + e.getMessage());
        } finally {
            // finish() runs even when handling throws, so the broadcast's pending result is always
            // released.
            pendingResult.finish();
        }
        }
    }
}
}
