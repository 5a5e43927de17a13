/*
 * The saved payees that the payee editor lists, stored as Dest JSON in the settings.
 */
package app.ui

import android.content.Context
import org.json.JSONArray

object PayeeBook {
    @JvmStatic
    fun load(context: Context): List<Dest> {
        // When no payees are stored, the "[]" default parses to an empty list.
        val json = AppSettings.prefs(context).getString("payees", "[]") ?: "[]"
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map {
                val o = array.getJSONObject(it)
                // Any kind other than MERCHANT, including a missing one, loads as PHONE.
                Dest(if (o.optString("kind") == "MERCHANT") DestinationKind.MERCHANT else DestinationKind.PHONE, o.optString("number"), o.optString("name"))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    @JvmStatic
    fun save(context: Context, payees: List<Dest>) {
        val array = JSONArray()
        for (d in payees) array.put(d.toJson())
        // The stored list is replaced as a whole, in the order given.
        AppSettings.prefs(context).edit().putString("payees", array.toString()).apply()
    }
}
