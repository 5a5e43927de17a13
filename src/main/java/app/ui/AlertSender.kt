/*
 * Tells the app's makers about an event at once: it goes to their report log and the report
 * upload runs.
 */
package app.ui

import android.content.Context

object AlertSender {
    @JvmStatic
    fun report(context: Context, category: String, message: String) {
        ReportLog.reportInfo(context, category, message)
        val app = context.applicationContext
        Thread { IssueReporter.sendIssues(app) }.start()
    }
}
