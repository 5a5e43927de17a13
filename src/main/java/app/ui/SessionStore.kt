/*
 * The counting session: the home card adds up transfers from the start of today or from the last
 * session reset, whichever is later.
 */
package app.ui

import android.content.Context

object SessionStore {
    @JvmStatic
    fun startedAt(context: Context): Long = AppSettings.prefs(context).getLong("session_started_at", 0L)

    @JvmStatic
    fun reset(context: Context) {
        AppSettings.prefs(context).edit().putLong("session_started_at", System.currentTimeMillis()).apply()
        AppLog.log("SESSION", "new session started")
    }
}
