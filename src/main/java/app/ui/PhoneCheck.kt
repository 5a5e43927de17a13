/*
 * Keeps the phone policy of a verified licence answer: the wallet numbers the licence covers.
 */
package app.ui

import android.content.Context
import org.json.JSONObject

object PhoneCheck {
    @JvmStatic
    fun applyPolicy(context: Context, json: JSONObject, status: String) {
        val phones = json.optJSONArray("phones") ?: return
        val numbers = (0 until phones.length()).map { phones.optString(it) }.filter { it.isNotEmpty() }
        Notifications.secureStore.getPreferences(context).edit().putStringSet("license_phones", numbers.toSet()).apply()
        AppLog.log("LICENSE", "$status licence covers ${numbers.size} phone(s)")
    }
}
