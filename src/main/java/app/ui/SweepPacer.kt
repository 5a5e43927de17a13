/*
 * The time between balance checks. A mode of seconds is used as it is; "smart" starts at 30 s,
 * halves (down to 10 s) after two checks in a row that found money, and doubles (up to 2 min)
 * after five that found none. After a slow-down the next check comes at the old, faster pace once,
 * as a probe. The state lives in the settings keys that SweepIntervalListener resets.
 */
package app.ui

import android.content.Context

object SweepPacer {
    @JvmStatic
    fun intervalMillis(context: Context, mode: String): Long {
        mode.toLongOrNull()?.let { return it * 1000L }
        val prefs = AppSettings.prefs(context)
        val tier = prefs.getInt("smart_tier_seconds", 30)
        val seconds = if (prefs.getBoolean("smart_probe_pending", false)) maxOf(10, tier / 2) else tier
        return seconds * 1000L
    }

    @JvmStatic
    fun onCheck(context: Context, foundMoney: Boolean) {
        synchronized(AppSettings) {
            val prefs = AppSettings.prefs(context)
            if (prefs.getString("sweep_interval_mode", "smart") != "smart") return
            val tier = prefs.getInt("smart_tier_seconds", 30)
            var hits = prefs.getInt("smart_consecutive_hit_count", 0)
            var misses = prefs.getInt("smart_miss_streak", 0)
            var newTier = tier
            var probe = false
            if (foundMoney) {
                hits++
                misses = 0
                if (hits >= 2 && tier > 10) {
                    newTier = maxOf(10, tier / 2)
                    hits = 0
                }
            } else {
                misses++
                hits = 0
                if (misses >= 5 && tier < 120) {
                    newTier = minOf(120, tier * 2)
                    misses = 0
                    probe = true
                }
            }
            prefs.edit().putInt("smart_tier_seconds", newTier).putInt("smart_consecutive_hit_count", hits)
                .putInt("smart_miss_streak", misses).putBoolean("smart_probe_pending", probe).apply()
            if (newTier != tier) {
                AppLog.log("AUTO", "smart checks now every $newTier s")
                Notifications.postNotification(context, 2020, Notifications.buildNotification(context,
                    "Check timing adjusted", "Arnab now checks the balance every $newTier s.", loud = false, channelOverride = "arnab_quiet"))
            }
        }
    }
}
