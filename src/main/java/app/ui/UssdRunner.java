/*
 * The bank (KAAFI) lock state, also called BankLockState. Telesom locks the bank service after
 * wrong bank PINs; Arnab then marks it locked ("bank_kaafi_locked_at") and sends nothing through
 * the bank until the customer says it was unlocked, which allows one try ("bank_kaafi_unlock_try").
 * failCount, firstFailAt and recentTries count the bank failures and tries of the last hour; code
 * that changes them together holds the instance's lock.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UssdRunner {
    public static final UssdRunner instance = new UssdRunner();
    public static int failCount;
    public static long firstFailAt;
    public static final List<Long> recentTries = Collections.synchronizedList(new ArrayList<>());
    private static final long WINDOW_MS = 60L * 60 * 1000;

    private UssdRunner() {
    }

    public static boolean isKaafiLocked(Context context) {
        return AppSettings.prefs(context).getLong("bank_kaafi_locked_at", 0L) != 0L;
    }

    /** Forgets failures and tries older than an hour. */
    public static void refresh(Context context) {
        long now = System.currentTimeMillis();
        synchronized (instance) {
            if (firstFailAt != 0L && now - firstFailAt > WINDOW_MS) {
                failCount = 0;
                firstFailAt = 0L;
            }
            synchronized (recentTries) {
                recentTries.removeIf(at -> now - at > WINDOW_MS);
            }
        }
    }

    public static void recordTry() {
        recentTries.add(System.currentTimeMillis());
    }

    /**
     * A wrong bank PIN: the third within the hour, or the first after an unlock, marks the service
     * locked as Telesom does.
     */
    public static void recordBankFailure(Context context) {
        boolean lockNow;
        synchronized (instance) {
            if (failCount == 0) {
                firstFailAt = System.currentTimeMillis();
            }
            failCount++;
            lockNow = failCount >= 3 || AppSettings.prefs(context).getBoolean("bank_kaafi_unlock_try", false);
        }
        AppLog.log("BANK", "wrong bank PIN (" + failCount + " this hour)");
        if (lockNow) {
            lock(context);
        }
    }

    public static void recordBankSuccess(Context context) {
        synchronized (instance) {
            failCount = 0;
            firstFailAt = 0L;
        }
        AppSettings.prefs(context).edit().remove("bank_kaafi_unlock_try").apply();
    }

    public static void lock(Context context) {
        AppSettings.prefs(context).edit().putLong("bank_kaafi_locked_at", System.currentTimeMillis())
                .remove("bank_kaafi_unlock_try").apply();
        app.trouble.AlarmFlags.set("bank trouble");
        AppLog.log("BANK", "Telesom locked the bank service (KAAFI)");
        ReportLog.report(context, "bank", "Telesom locked the bank service (KAAFI) after wrong bank PINs.");
        Notifications.Companion.getNotifier().showNotice(context, "Bank service locked",
                "Telesom locked your bank service (KAAFI) after wrong Bank PINs. Call 333 to unlock it.", true);
    }
}
