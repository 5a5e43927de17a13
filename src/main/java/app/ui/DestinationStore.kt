/*
 * Shared state about where USSD goes: when the settings last changed, how many dials in a row
 * showed no popup that Arnab could read, and how many SIMs are ready.
 */
package app.ui

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

object DestinationStore {
    @JvmField
    @Volatile
    var settingsChangedAt = 0L

    @JvmField
    @Volatile
    var popupDialCount = 0

    @JvmStatic
    fun countReadySims(context: Context): Int {
        val phone = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return 0
        return try {
            @Suppress("DEPRECATION")
            val modems = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) phone.activeModemCount else phone.phoneCount
            (0 until modems).count { phone.getSimState(it) == TelephonyManager.SIM_STATE_READY }
        } catch (e: Exception) {
            0
        }
    }
}
