/*
 * Uploads recent report-log entries as a signed JSON POST, at most one attempt per half hour.
 * sendIssues does the whole pass synchronously: throttle check, licence-key lookup, merging both
 * report logs, keeping entries newer than the stored cut-off, masking their messages and posting
 * them, so it performs network I/O on its calling thread. The issue_reporter preferences hold
 * last_try, the cached key and sent_until, which is read at the start and written only after a
 * confirmed send.
 */
package app.ui

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import app.ui.AppSettings as LicenseKey
import app.ui.LicenseManager as LicenceChecker
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends new report-log entries to the server. Each entry is sent once: the time
 * of the newest sent entry is remembered, and a failed send leaves it where it
 * was, so the same reports go on the next try instead of being lost.
 */
object IssueReporter {

    /**
     * Matches a dollar sign, an optional space and a number with dots or commas, such as "$
     * 1,250.00".
     */
    val dollarAmountPattern = Regex("\\$\\s?[0-9][0-9.,]*")
    /**
     * Applied after the dollar mask, so it catches the digit runs of four or more that remain.
     */
    val longNumberPattern = Regex("\\d{4,}")
    /**
     * Needs two or more consecutive all-caps words of at least two letters, so "ABC DEF" matches
     * and a lone "ABC" does not.
     */
    val upperCaseWordsPattern = Regex(
        "\\b[A-Z]{2,}(?:\\s+[A-Z]{2,})+\\b"
    )
    val ignoredWords = setOf(
        "ADEEGA", "SARIFKA", "ZAAD", "SERVICES", "SHILLING", "SHIILLING",
        "DOLLAR", "MMI", "PIN", "USSD", "OK", "SMS"
    )

    fun sendIssues(context: Context) {
        val prefs = context.getSharedPreferences("issue_reporter", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // At most one attempt every 30 minutes, so a server that is down is not knocked on every time.
        if (now - prefs.getLong("last_try", 0L) < TimeUnit.MINUTES.toMillis(30)) return
        // Saved before any outcome, so a missing key or failed send also waits the full 30
        // minutes.
        prefs.edit().putLong("last_try", now).apply()
        AppLog.init(context)

        // Prefers a non-empty key from LicenseKey, otherwise the cached one; with neither, it logs
        // and stops.
        val key = LicenseKey.getLicenseKey(context)?.takeIf { it.isNotEmpty() }?.also {
            // Remember the key so it can still be used when it can't be read later.
            if (prefs.getString("key", null) != it) prefs.edit().putString("key", it).apply()
        } ?: prefs.getString("key", null) ?: run {
            AppLog.log("ISSUES", "not sent: no licence key on this phone")
            return
        }

        val lastSent = prefs.getLong("sent_until", 0L)
        if (lastSent <= 0L) {
            // First run here: record as sent rather than sending the entire backlog.
            prefs.edit().putLong("sent_until", now).apply()
            AppLog.log("ISSUES", "first run: sending reports from now on")
            return
        }

        val log = ReportLog.getLog(context)
        // Cached on ReportLog after the first parse so later calls skip reading the stored string.
        val usLog = ReportLog.reportLogUs
            ?: ReportLog.parseLog(Notifications.secureStore.getPreferences(context).getString("report_log_us", null))
                .also { ReportLog.reportLogUs = it }
        // Sorted newest first and capped at the oldest 200, so fresh[0] holds the newest time
        // sent, later used as the cut-off, and newer entries go on the next send.
        val fresh = (log + usLog)
            .filter { it.at > lastSent }
            .sortedByDescending { it.at }
            .takeLast(200)
        if (fresh.isEmpty()) {
            AppLog.log("ISSUES", "nothing new to send")
            return
        }

        val deviceId = LicenceChecker.getDeviceId(context)
        val body = JSONObject()
            .put("key", key)
            .put("deviceId", deviceId)
        // The signed string ties key, device, entry count and newest time together; a null
        // signature leaves sig out.
        Notifications.signer.signMessage("issues|$key|$deviceId|${fresh.size}|${fresh[0].at}")
            ?.let { body.put("sig", it) }
        // A failed version lookup sends an empty v instead of aborting.
        body.put("v", try {
            PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            ).toString()
        } catch (e: Exception) {
            ""
        })
        val items = JSONArray()
        for (entry in fresh) {
            // Dollar amounts are masked first, then remaining long digit runs become an ellipsis,
            // then upper-case runs; only then is the text cut to 300 characters.
            items.put(
                JSONObject()
                    .put("at", entry.at)
                    .put("cat", entry.category)
                    .put(
                        "msg",
                        // amounts, long numbers and upper-case word runs are masked before sending
                        upperCaseWordsPattern.replace(
                            longNumberPattern.replace(
                                dollarAmountPattern.replace(entry.message, TextTransform.ENTRY_DOLLAR), "…"
                            ),
                            TextTransform.ENTRY_WORD
                        ).take(300)
                    )
            )
        }
        body.put("items", items)

        var conn: HttpURLConnection? = null
        // Null on success, otherwise a short reason that feeds the single log line below.
        val error = try {
            conn = URL("https://reports.example/license/client/issues").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code != 200) {
                "server answered $code"
            } else {
                val answer = conn.inputStream.bufferedReader().readText()
                // Success needs HTTP 200 and a body containing the exact text "ok": true, with one
                // space.
                if (!answer.contains("\"ok\": true")) "server said ${answer.take(120)}" else null
            }
        } catch (e: Exception) {
            "no answer (${e.javaClass.simpleName}: ${e.message?.take(80)})"
        } finally {
            // Runs on every path, including exceptions.
            conn?.disconnect()
        }

        if (error == null) {
            // Advanced only on confirmed delivery — on any problem the same reports go again next time.
            prefs.edit().putLong("sent_until", fresh[0].at).apply()
            AppLog.log("ISSUES", "sent ${fresh.size} report(s)")
        } else {
            AppLog.log("ISSUES", "${fresh.size} report(s) not sent: $error — trying again in 30 min")
        }
    }
}
