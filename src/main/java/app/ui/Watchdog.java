/*
 * Runs the periodic guard checks that raise and clear two alarm notifications: a low-battery alarm
 * when the phone is not charging, and a nothing-collecting alarm when USSD is unavailable or
 * paused. runChecks reads battery and charging state through GuardState and keeps alarm timestamps
 * there and in the static fields here. It posts through AlertNotifier or through its own
 * NotificationCompat builder. Each alarm sounds again on a fixed interval, gated by AlarmGuard,
 * and is re-posted silently when only its text changes. clearNoCollectAlarm resets the
 * nothing-collecting state, both when collecting resumes and when collecting is turned off.
 */
package app.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.example.exchangeautomation.R;

import java.util.Objects;

public final class Watchdog {
    /**
     * Time the current nothing-collecting spell began, or 0 while collecting works; it starts the
     * two-minute grace period, and clearNoCollectAlarm resets it.
     */
    public static volatile long noCollectSince;
    /**
     * Time of the last sounding repeat of the nothing-collecting alarm, or 0 when none is raised;
     * text-only re-posts leave it unchanged.
     */
    public static volatile long noCollectAlarmAt;
    /**
     * Text of the last posted nothing-collecting alarm, compared on each check to decide whether a
     * silent re-post is needed.
     */
    public static volatile String lastNoCollectText = "";
    public static volatile Context appContext;
    /**
     * Set once a leftover nothing-collecting notification has been cancelled while no alarm was
     * raised, so that cancel is not repeated on every check.
     */
    public static volatile boolean noCollectCleared;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final PeriodicRefresher state = new PeriodicRefresher();

    /**
     * Does the battery check first, then the popup checks, then the nothing-collecting check; the
     * last uses the time taken at entry, while the battery block takes its own timestamp.
     */
    public static void runChecks(@NonNull Context context) {
        long now = System.currentTimeMillis();
        int battery = GuardState.batteryPercent(context);
        // A negative percent means the level could not be read, so the whole battery block is
        // skipped and no battery alarm state changes.
        if (battery >= 0) {
            boolean charging = GuardState.isCharging(context);
            long checkedAt = System.currentTimeMillis();
            // Any change from the previous reading, including the first one, restarts the
            // one-minute stability clock.
            if (!Boolean.valueOf(charging).equals(GuardState.lastCharging)) {
                GuardState.lastCharging = charging;
                GuardState.chargingChangedAt = checkedAt;
            }
            // The charging state must hold for a minute before it raises or clears the alarm.
            boolean chargingStable = checkedAt - GuardState.chargingChangedAt >= 60000L;
            // Hysteresis: with no alarm raised, a fresh unplug still counts as ok until it has
            // held a minute; once alarmed, only charging that has held a minute counts as ok.
            // Example: unplugged at 5%, the alarm sounds on the first check at least 60 s later,
            // and plugging in clears it a minute after that.
            boolean chargingOk = GuardState.batteryAlarmAt == 0L
                    ? charging || !chargingStable
                    : charging && chargingStable;
            if (AlarmPreferences.isEnabled(context) && !chargingOk && battery < 10) {
                // The alarm starts only at 5% or below, but once raised it continues until the
                // level reaches 10%; at 6 to 9% with no earlier alarm nothing happens.
                if (battery <= 5 || GuardState.batteryAlarmAt != 0L) {
                    boolean firstAlarm = GuardState.batteryAlarmAt == 0L;
                    // Sounding repeats come every ten minutes; between them, a changed percentage
                    // re-posts the notification without sound.
                    boolean repeatDue = firstAlarm || checkedAt - GuardState.batteryAlarmAt >= 600000L;
                    if (repeatDue || battery != GuardState.lastAlarmPercent) {
                        boolean sound = repeatDue && AlarmGuard.INSTANCE.alarmAllowed("battery");
                        String text = "Battery " + battery
                                + "% \u00b7 plug in the charger now, or Arnab stops when it runs out.";
                        if (firstAlarm) {
                            Diary.log("GUARD", "battery " + battery + "%, not charging \u2014 alarm");
                            ReportLog.report(context, "watchdog",
                                    "Battery " + battery + "% and not charging. Alarm sounded.");
                        }
                        AlertNotifier.showAlert(context, 2018, "Charge the phone", text, sound);
                        // Only a sounding repeat moves the timestamp, so percentage updates do not
                        // push back the next repeat.
                        if (repeatDue) {
                            GuardState.batteryAlarmAt = checkedAt;
                        }
                        GuardState.lastAlarmPercent = battery;
                    }
                }
            } else {
                // With no alarm raised, a leftover notification under the same id is cancelled
                // once, guarded by batteryAlarmCleared.
                if (GuardState.batteryAlarmAt == 0L && !GuardState.batteryAlarmCleared) {
                    GuardState.batteryAlarmCleared = true;
                    NotificationManagerCompat.from(context).cancel(2018);
                }
                if (GuardState.batteryAlarmAt != 0L) {
                    // The logged reason prefers charging, then collecting being off, and otherwise
                    // the level having reached 10%.
                    Diary.log("GUARD",
                            "battery alarm cleared ("
                            + (chargingOk ? "charging"
                                    : !AlarmPreferences.isEnabled(context) ? "collecting off"
                                    : "battery " + battery + "%")
                            + ")");
                    if (chargingOk) {
                        ReportLog.reportInfo(context, "watchdog", "Charging again at " + battery + "%.");
                    }
                    NotificationManagerCompat.from(context).cancel(2018);
                }
                // Setting lastAlarmPercent to -1 makes any percentage look changed at the next
                // alarm, and the reset clears the AlarmGuard state under the same key that
                // alarmAllowed checks.
                GuardState.batteryAlarmAt = 0L;
                GuardState.lastAlarmPercent = -1;
                AlarmGuard.INSTANCE.resetCount("battery");
            }
        }

        GuardState.checkPopups(context);
        // With collecting off, both the nothing-collecting and popup alarms are cleared and the
        // popup window counters start over.
        if (!AlarmPreferences.isEnabled(context)) {
            clearNoCollectAlarm(now, context, true);
            if (GuardState.popupAlarmAt != 0L) {
                NotificationManagerCompat.from(context).cancel(2017);
            }
            GuardState.popupCount = 0;
            GuardState.popupWindowStart = 0L;
            GuardState.popupAlarmAt = 0L;
            AlarmGuard.INSTANCE.resetCount("popups");
        } else {
            try {
                // A failing refresh is ignored so the checks below still run.
                DeviceFacts.INSTANCE.refresh(context);
            } catch (Exception ignored) {}

            // USSD counts as available when its service was seen within the last 20 seconds.
            boolean ussdReady = AlarmPreferences.ussdIdleMillis(context) < 20000L;
            // Collecting counts as working only when USSD is ready and the PIN-limit pause is not
            // active; otherwise the outage clock runs.
            if (ussdReady && !PinLimitGuard.isPaused()) {
                clearNoCollectAlarm(now, context, false);
            } else {
                // Keeps the first moment of the outage across calls, so the grace period counts
                // from there.
                if (noCollectSince == 0L) {
                    noCollectSince = now;
                }
                // Two minutes of outage must pass before the first alarm, and the repeat check
                // below uses the same interval.
                if (now - noCollectSince >= 120000L) {
                    String cause = !ussdReady
                            ? "USSD is off: turn on Arnab in Settings \u203a Accessibility"
                            : "USSD is paused (Telesom: PIN limit reached)";
                    String text = "Money that arrives now waits. " + cause + ".";
                    boolean firstAlarm = noCollectAlarmAt == 0L;
                    boolean repeatDue = firstAlarm || now - noCollectAlarmAt >= 120000L;
                    boolean sound = repeatDue && AlarmGuard.INSTANCE.alarmAllowed("nothing collecting");
                    // A changed cause, such as USSD coming back while the pause is still active,
                    // re-posts at once, silently unless a repeat is due.
                    if (repeatDue || !Objects.equals(text, lastNoCollectText)) {
                        if (firstAlarm) {
                            Diary.log("GUARD",
                                    "nothing collecting for " + (now - noCollectSince) / 1000 + "s \u2014 alarm: "
                                    + text);
                            ReportLog.report(context, "watchdog",
                                    "Nothing was collecting: " + cause + ". Alarm sounded.");
                        }
                        AlertNotifier.ensureChannels(context);
                        // Request codes 0 and 1 keep the open-app and settings PendingIntents from
                        // replacing each other.
                        PendingIntent openApp = PendingIntent.getActivity(context, 0,
                                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                                PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "arnab_urgent");
                        builder.setSmallIcon(R.drawable.ic_stat_arnab);
                        builder.setContentTitle("Nothing is collecting");
                        builder.setContentText(text);
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                        builder.setCategory("alarm");
                        // Ongoing and not auto-cancelled, so the notification stays until
                        // clearNoCollectAlarm cancels it.
                        builder.setOngoing(true);
                        builder.setAutoCancel(false);
                        // Non-sounding updates are posted silent and alert-once, so noise comes
                        // only from repeats that AlarmGuard allows.
                        boolean quiet = !sound;
                        builder.setOnlyAlertOnce(quiet);
                        builder.setSilent(quiet);
                        builder.setContentIntent(openApp);
                        // The accessibility settings shortcut is added only when USSD itself is
                        // off.
                        if (!ussdReady) {
                            Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent openSettings = PendingIntent.getActivity(context, 1, intent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            builder.addAction(0, "Open Accessibility", openSettings);
                        }
                        Notification notification = builder.build();
                        AlertNotifier.notify(context, 2014, notification);
                        // As with the battery alarm, only sounding repeats move the timer, while
                        // the text is remembered on every post.
                        if (repeatDue) {
                            noCollectAlarmAt = now;
                        }
                        lastNoCollectText = text;
                    }
                }
            }
        }
    }

    /**
     * Runs on every check while collecting works, and when collecting is turned off; it logs only
     * if an alarm was actually raised, and it always resets the outage state so the next outage
     * gets a fresh grace period.
     */
    public static void clearNoCollectAlarm(long now, @NonNull Context context, boolean turnedOff) {
        if (noCollectAlarmAt == 0L && !noCollectCleared) {
            noCollectCleared = true;
            NotificationManagerCompat.from(context).cancel(2014);
        }
        if (noCollectAlarmAt != 0L) {
            // Whole minutes by integer division: after 150 s this is 2 and the report says 2 min,
            // while after 45 s it is 0 and the report says 45 s.
            long minutes = (now - noCollectSince) / 60000L;
            Diary.log("GUARD",
                    turnedOff ? "collecting turned off \u2014 alarm cleared"
                    : "collecting again after " + (now - noCollectSince) / 1000 + "s \u2014 alarm cleared");
            // Turning collecting off is logged but not reported.
            if (!turnedOff) {
                ReportLog.report(context, "watchdog",
                        "Collecting again after " + (minutes >= 1L ? minutes + " min" : (now - noCollectSince) / 1000 + " s")
                        + " of nothing collecting.");
            }
            NotificationManagerCompat.from(context).cancel(2014);
        }
        noCollectSince = 0L;
        noCollectAlarmAt = 0L;
        lastNoCollectText = "";
        AlarmGuard.INSTANCE.resetCount("nothing collecting");
    }
}
