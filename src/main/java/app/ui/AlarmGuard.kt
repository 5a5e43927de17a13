/*
 * Decides whether an alarm may sound: only with alarm sounds on in Settings, and at most five
 * times for one trouble until it clears (resetCount).
 */
package app.ui

object AlarmGuard {
    private val counts = HashMap<String, Int>()

    @Synchronized
    fun alarmAllowed(key: String): Boolean {
        val context = Watchdog.appContext
        if (context != null && !AppSettings.prefs(context).getBoolean("alarms_on", true)) return false
        val count = counts[key] ?: 0
        if (count >= 5) return false
        counts[key] = count + 1
        return true
    }

    @Synchronized
    fun resetCount(key: String) {
        counts.remove(key)
    }
}
