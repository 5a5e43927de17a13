/*
 * The transfer log that the home tab reads: every transfer the sweep makes and every payment that
 * an SMS confirms, kept in the app's database, newest first. A successful entry also adds to the
 * day's hourly history. The screen that shows the log sets onChange.
 */
package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.data.ActivityEntry
import app.data.AppDatabase

object ActivityLog {
    @JvmStatic
    var onChange: (() -> Unit)? = null

    @JvmStatic
    fun load(context: Context): List<ActivityEntry> = AppDatabase.get(context).appDao().entries()

    @JvmStatic
    fun record(context: Context, status: String, source: String, amount: String, detail: String, tix: String?): Long {
        val entry = ActivityEntry()
        entry.time = System.currentTimeMillis()
        entry.status = status
        entry.source = source
        entry.amount = amount
        entry.detail = detail
        entry.tix = tix
        val id = AppDatabase.get(context).appDao().insert(entry)
        if (status == "success") DailyHistory.record(context, entry.time, amount.toDoubleOrNull() ?: 0.0)
        changed()
        return id
    }

    @JvmStatic
    fun clear(context: Context) {
        AppDatabase.get(context).appDao().clear()
        AppLog.log("LOG", "activities cleared")
        changed()
    }

    @JvmStatic
    fun changed() {
        Handler(Looper.getMainLooper()).post { onChange?.invoke() }
    }
}
