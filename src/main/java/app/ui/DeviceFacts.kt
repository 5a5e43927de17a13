/*
 * Facts about the phone that explain why nothing collects: the ready SIMs, refreshed at most once
 * a minute; a change goes to the diary.
 */
package app.ui

import android.content.Context

object DeviceFacts {
    var readySims = -1
        private set
    private var refreshedAt = 0L

    fun refresh(context: Context) {
        val now = System.currentTimeMillis()
        if (now - refreshedAt < 60_000L) return
        refreshedAt = now
        val sims = DestinationStore.countReadySims(context)
        if (sims != readySims) AppLog.log("GUARD", "$sims SIM(s) ready")
        readySims = sims
    }
}
