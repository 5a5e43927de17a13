/*
 * Per-day takings in 24 hourly totals, kept apart from the transfer log so that clearing the log
 * leaves the history (yesterday's comparison and the chart) in place. Days are yyyy-MM-dd, at most
 * 400 are kept.
 */
package app.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds one day's takings, with hourly indexed by hour of day from 0 to 23, so total is that day's
 * sum.
 */
class DailyHistory(val day: String, val hourly: DoubleArray) {
    val total: Double get() = hourly.sum()

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("daily_history", Context.MODE_PRIVATE)

        /** Newest day first. */
        @JvmStatic
        fun load(context: Context): List<DailyHistory> {
            val days = try {
                // Unreadable stored JSON falls back to an empty object, so load then returns an
                // empty list instead of throwing.
                JSONObject(prefs(context).getString("days", "{}") ?: "{}")
            } catch (e: Exception) {
                JSONObject()
            }
            // yyyy-MM-dd strings sort by name in date order, so a descending sort puts the newest
            // day first; hour slots that are missing read as 0.0.
            return days.keys().asSequence().sortedDescending().map { day ->
                val array = days.getJSONArray(day)
                DailyHistory(day, DoubleArray(24) { array.optDouble(it, 0.0) })
            }.toList()
        }

        @JvmStatic
        @Synchronized
        fun record(context: Context, time: Long, amount: Double) {
            val days = try {
                JSONObject(prefs(context).getString("days", "{}") ?: "{}")
            } catch (e: Exception) {
                JSONObject()
            }
            // The formatter and the Calendar both use the default time zone, so the day key and
            // the hour agree; Locale.US keeps the digits ASCII.
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(time))
            val cal = Calendar.getInstance()
            cal.timeInMillis = time
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            // A new day starts as 24 zeros, so writing any hour slot never leaves gaps.
            val array = days.optJSONArray(day) ?: JSONArray().also { a -> repeat(24) { a.put(0.0) } }
            // Adds to the existing slot: 5.0 arriving at 14:30 onto a slot 14 of 2.5 stores 7.5.
            array.put(hour, array.optDouble(hour, 0.0) + amount)
            days.put(day, array)
            // The keys are copied into a list before any removal, and dropLast(400) leaves every
            // key except the newest 400; with 402 days, the two oldest are removed.
            val keys = days.keys().asSequence().sorted().toList()
            keys.dropLast(400).forEach { days.remove(it) }
            // @Synchronized serializes this read, change and write within the process.
            prefs(context).edit().putString("days", days.toString()).apply()
        }
    }
}
