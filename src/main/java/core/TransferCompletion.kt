/*
 * The log row of one transfer to a recipient (sendTo). It is written as "sending" when the
 * transfer starts and finished with the carrier's answer; a success plays the transfer sound.
 * onDone runs in every case.
 */
package core

import app.data.ActivityEntry
import app.data.AppDao
import app.ui.ActivityLog
import app.ui.AppLog
import app.ui.DailyHistory
import app.ui.DestinationStore
import app.ui.SoundManager
import app.ui.UssdReply
import com.example.exchangeautomation.MainActivity

class TransferCompletion(
    val background: Boolean,
    val activity: MainActivity,
    val dao: AppDao,
    val key: String,
    val onDone: () -> Unit
) {
    private val startedAt = System.currentTimeMillis()
    private val rowId: Long

    init {
        val entry = ActivityEntry()
        entry.time = startedAt
        entry.status = "sending"
        entry.source = "ussd"
        entry.detail = "to $key" + if (background) " (background)" else ""
        rowId = dao.insert(entry)
        ActivityLog.changed()
    }

    fun finish(reply: UssdReply, amount: String?) {
        val status = if (reply.ok) "success" else "failed"
        dao.finish(rowId, status, amount ?: "", (if (reply.ok) "to $key" else reply.text.take(80)), reply.tix)
        if (DestinationStore.settingsChangedAt > startedAt) AppLog.log("USSD", "settings changed while sending to $key")
        if (reply.ok) {
            DailyHistory.record(activity, System.currentTimeMillis(), amount?.toDoubleOrNull() ?: 0.0)
            SoundManager.playSounds(activity, 1)
            activity.showMessage("Sent $" + amount + " to " + key.substringAfter(':'), false)
        } else {
            activity.showMessage("Not sent: " + reply.text.take(80), true)
        }
        ActivityLog.changed()
        onDone()
    }
}
