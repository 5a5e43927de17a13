/*
 * One row of the home history: a successful transfer with its carrier transaction id, when it
 * happened, its amount and its channel.
 */
package app.ui

import app.data.ActivityEntry

data class HistoryItem(val tix: String?, val time: Long, val amount: Double, val source: String) {
    companion object {
        fun of(entry: ActivityEntry) = HistoryItem(entry.tix, entry.time, entry.amount.toDoubleOrNull() ?: 0.0, entry.source)
    }
}
