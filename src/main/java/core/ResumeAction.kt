/*
 * Lets a transfer go ahead once the bank lock check passed. Kind 0 first closes the log rows that
 * an interrupted transfer left "sending", so the new one starts from a clean log.
 */
package core

import app.data.AppDao
import app.ui.ActivityLog
import app.ui.AppLog
import com.example.exchangeautomation.MainActivity

class ResumeAction(val dao: AppDao, val activity: MainActivity, val onReady: () -> Unit, val kind: Int) : (Boolean) -> Unit {
    /** retry is true when a transfer is tried again after a failure. */
    override fun invoke(retry: Boolean) {
        if (kind == 0) {
            val stale = dao.failStale("failed", "interrupted", "sending", System.currentTimeMillis() - 3 * 60_000L)
            if (stale > 0) {
                AppLog.log("USSD", "$stale interrupted transfer(s) marked failed")
                ActivityLog.changed()
            }
        }
        if (retry) AppLog.log("USSD", "trying the transfer again")
        onReady()
    }
}
