/*
 * The operational event log. report() adds a problem to the log the Reports tab shows;
 * reportInfo() adds an event meant only for the app's makers ("report_log_us"). Both are kept in
 * the encrypted preferences, newest last, at most 300 each, and IssueReporter sends both.
 */
package app.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ReportLog {
    class Entry(val at: Long, val category: String, val message: String)

    private const val MAX = 300

    /** The parsed "us" log, kept once read. */
    @Volatile
    var reportLogUs: List<Entry>? = null

    fun getLog(context: Context): List<Entry> =
        parseLog(Notifications.secureStore.getPreferences(context).getString("report_log", null))

    fun parseLog(json: String?): List<Entry> {
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map {
                val o = array.getJSONObject(it)
                Entry(o.optLong("at"), o.optString("cat"), o.optString("msg"))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    @JvmStatic
    fun report(context: Context, category: String, message: String) {
        AppLog.log("REPORT", "$category: $message")
        add(context, "report_log", Entry(System.currentTimeMillis(), category, message))
    }

    @JvmStatic
    fun reportInfo(context: Context, category: String, message: String) {
        AppLog.log("INFO", "$category: $message")
        reportLogUs = add(context, "report_log_us", Entry(System.currentTimeMillis(), category, message))
    }

    @JvmStatic
    fun clear(context: Context) {
        Notifications.secureStore.getPreferences(context).edit().remove("report_log").remove("report_log_us").apply()
        reportLogUs = null
    }

    @Synchronized
    private fun add(context: Context, key: String, entry: Entry): List<Entry> {
        val prefs = Notifications.secureStore.getPreferences(context)
        val entries = (parseLog(prefs.getString(key, null)) + entry).takeLast(MAX)
        val array = JSONArray()
        for (e in entries) array.put(JSONObject().put("at", e.at).put("cat", e.category).put("msg", e.message))
        prefs.edit().putString(key, array.toString()).apply()
        return entries
    }
}
