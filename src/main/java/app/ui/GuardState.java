/*
 * What the watchdog reads and remembers between checks: the battery level and charging state
 * from the battery's sticky broadcast, the battery alarm's timestamps, and the popup alarm (id
 * 2017) that rises when dial after dial shows no popup Arnab can read.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.core.app.NotificationManagerCompat;

public final class GuardState {
    public static volatile Boolean lastCharging;
    public static volatile long chargingChangedAt;
    public static volatile long batteryAlarmAt;
    public static volatile boolean batteryAlarmCleared;
    public static volatile int lastAlarmPercent = -1;
    public static volatile int popupCount;
    public static volatile long popupWindowStart;
    public static volatile long popupAlarmAt;

    private GuardState() {
    }

    private static Intent battery(Context context) {
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** The battery level in percent, or -1 when it can't be read. */
    public static int batteryPercent(Context context) {
        Intent intent = battery(context);
        if (intent == null) {
            return -1;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public static boolean isCharging(Context context) {
        Intent intent = battery(context);
        if (intent == null) {
            return false;
        }
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
                || intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * Counts the dials without a readable popup over ten-minute windows; three raise the popup
     * alarm, and a readable popup clears it.
     */
    public static void checkPopups(Context context) {
        long now = System.currentTimeMillis();
        if (popupWindowStart == 0L || now - popupWindowStart > 600000L) {
            popupWindowStart = now;
            popupCount = 0;
        }
        popupCount = Math.max(popupCount, DestinationStore.popupDialCount);
        if (DestinationStore.popupDialCount == 0) {
            if (popupAlarmAt != 0L) {
                NotificationManagerCompat.from(context).cancel(2017);
                Diary.log("GUARD", "popups readable again \u2014 alarm cleared");
                popupAlarmAt = 0L;
            }
            return;
        }
        if (popupCount >= 3 && popupAlarmAt == 0L && AlarmPreferences.isEnabled(context)) {
            popupAlarmAt = now;
            Diary.log("GUARD", popupCount + " dials without a readable popup \u2014 alarm");
            ReportLog.report(context, "watchdog", "Telesom's popup couldn't be read " + popupCount + " times in a row.");
            AlertNotifier.showAlert(context, 2017, "Telesom's reply can't be read",
                    "The screen may be stuck on a garbled popup. Open the phone and close it.",
                    AlarmGuard.INSTANCE.alarmAllowed("popups"));
        }
    }
}
