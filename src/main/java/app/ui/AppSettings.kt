/*
 * Reads the app's settings from the encrypted preferences store; the same reader is LicenseKey
 * and core.SettingsStore. The object itself is the lock that settings writes that belong together
 * take.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences

object AppSettings {
    @JvmStatic
    fun prefs(context: Context): SharedPreferences = Notifications.secureStore.getPreferences(context)

    /** "light", "dark" or "system". */
    @JvmStatic
    fun getAppTheme(context: Context): String = prefs(context).getString("app_theme", "system") ?: "system"

    @JvmStatic
    fun isSoundOn(context: Context): Boolean = prefs(context).getBoolean("sound_on", true)

    /** Percent, 0 to 100. */
    @JvmStatic
    fun getSoundVolume(context: Context): Int = prefs(context).getInt("sound_volume", 80)

    @JvmStatic
    fun getLicenseKey(context: Context): String? = prefs(context).getString("license_key", null)

    /** The account setup step the user is in; 0 when setup is not running. */
    @JvmStatic
    fun getStep(context: Context): Int = prefs(context).getInt("setup_step", 0)

    /** The wallet's USSD service code, such as *220. */
    @JvmStatic
    fun code(context: Context): String = prefs(context).getString("service_code", "") ?: ""

    /** The wallet's own phone number. */
    @JvmStatic
    fun number(context: Context): String = prefs(context).getString("wallet_number", "") ?: ""

    @JvmStatic
    fun pin(context: Context): String = prefs(context).getString("wallet_pin", "") ?: ""

    /** The bank (KAAFI) account number that merchant payments are made from. */
    @JvmStatic
    fun account(context: Context): String = prefs(context).getString("bank_account", "") ?: ""

    @JvmStatic
    fun useBackgroundMode(context: Context): Boolean = prefs(context).getBoolean("background_mode", false)

    @JvmStatic
    fun isAutomationOn(context: Context): Boolean = prefs(context).getBoolean("automation_on", false)

    @JvmStatic
    fun cardStyle(context: Context): String = prefs(context).getString("card_style", "classic") ?: "classic"

    /** Where the sweep sends the money, or null before it is set. */
    @JvmStatic
    fun destination(context: Context): Dest? {
        val number = prefs(context).getString("dest_number", "") ?: ""
        if (number.isEmpty()) return null
        val kind = if (prefs(context).getString("dest_kind", "PHONE") == "MERCHANT") DestinationKind.MERCHANT else DestinationKind.PHONE
        return Dest(kind, number, prefs(context).getString("dest_name", "") ?: "")
    }
}
