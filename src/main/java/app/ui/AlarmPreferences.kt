/*
 * What the watchdog asks: is collecting on, and how long since the accessibility service was
 * last seen alive.
 */
package app.ui

import android.content.Context
import com.example.exchangeautomation.UssdAccessibilityService

object AlarmPreferences {
    @JvmStatic
    fun isEnabled(context: Context): Boolean = AppSettings.isAutomationOn(context)

    @JvmStatic
    fun ussdIdleMillis(context: Context): Long {
        val seen = UssdAccessibilityService.lastSeenAt
        return if (UssdAccessibilityService.instance == null || seen == 0L) Long.MAX_VALUE else System.currentTimeMillis() - seen
    }
}
