package com.example.exchangeautomation

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.ui.Analytics
import app.ui.AppLog
import app.ui.AppSettings
import app.ui.IssueReporter
import app.ui.LicenseManager
import app.ui.Notifications
import app.ui.ReportLog
import app.ui.Uploader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.LocalHttps
import java.io.File

/** Licence check, issue reports, speed summaries and diary pruning, and the app update. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @After
    fun finish() = TestApp.finish()

    @Before
    fun servers() {
        LocalHttps.start()
        LocalHttps.reports.refuse = false
        LocalHttps.speed.refuse = false
        LocalHttps.updates.wrongFingerprint = false
        LocalHttps.updates.offer = true
        Analytics.pending.clear()
        Analytics.sending = false
        Analytics.lastSentAt = 0L
        Analytics.retryAt = 0L
    }

    /** Network work runs on its own threads: lets the phone's time pass until done holds. */
    private fun settle(phone: stubs.Phone, done: () -> Boolean) {
        for (i in 0 until 100) {
            phone.tick(50)
            if (done()) return
            Thread.sleep(30)
        }
    }

    @Test
    fun licenceCheckReachesTheServerIsRefusedAndRecordsWhy() {
        val phone = TestApp.phone()
        val checks = LocalHttps.licence.checks.size
        val activity = TestApp.start(phone)
        val prefs = Notifications.secureStore.getPreferences(activity)
        settle(phone) { prefs.getLong("last_server_error_millis", 0L) != 0L }
        assertEquals(checks + 1, LocalHttps.licence.checks.size)
        assertTrue(LocalHttps.licence.checks.last().contains("deviceId=" + LicenseManager.getDeviceId(activity)))
        assertEquals("server_error", LicenseManager.lastConnectionStatus)
        assertNull(prefs.getString("license_status", null))
        settle(phone) { activity.binding.subtitleText.text.contains("not confirmed (server_error)") }
        assertTrue(activity.binding.subtitleText.text.contains("not confirmed (server_error)"))
    }

    @Test
    fun newReportsGoMaskedAndARefusedSendKeepsThem() {
        val phone = TestApp.phone()
        val app = phone.app
        AppSettings.prefs(app).edit().putString("license_key", "KEY-1").apply()
        IssueReporter.sendIssues(app)
        assertTrue(app.getSharedPreferences("issue_reporter", 0).getLong("sent_until", 0L) > 0L)
        phone.tick(1000)
        ReportLog.report(app, "ussd", "Sent $12.50 to ABDI HASSAN on 0634567890 via ZAAD SERVICES")
        LocalHttps.reports.refuse = true
        phone.tick(31 * 60_000L)
        IssueReporter.sendIssues(app)
        val before = app.getSharedPreferences("issue_reporter", 0).getLong("sent_until", 0L)
        LocalHttps.reports.refuse = false
        phone.tick(31 * 60_000L)
        val uploads = LocalHttps.reports.uploads.size
        IssueReporter.sendIssues(app)
        assertEquals(uploads + 1, LocalHttps.reports.uploads.size)
        val body = JSONObject(LocalHttps.reports.uploads.last())
        assertEquals("KEY-1", body.getString("key"))
        val item = body.getJSONArray("items").getJSONObject(0)
        assertEquals("Sent $\u2026 to \u2026 \u2026 on \u2026 via ZAAD SERVICES", item.getString("msg"))
        assertTrue(app.getSharedPreferences("issue_reporter", 0).getLong("sent_until", 0L) > before)
        // Within half an hour nothing is tried again.
        ReportLog.report(app, "ussd", "another")
        IssueReporter.sendIssues(app)
        assertEquals(uploads + 1, LocalHttps.reports.uploads.size)
    }

    @Test
    fun speedSummariesLeaveTheQueueOnceSentAndAFailureSetsTheRetry() {
        val phone = TestApp.phone()
        AppSettings.prefs(phone.app).edit().putString("license_key", "KEY-1").apply()
        val activity = TestApp.start(phone)
        phone.carrier.balance = java.math.BigDecimal("0.10")
        LocalHttps.speed.refuse = true
        activity.setAutomationEnabled(true)
        phone.tick(21 * 60_000L)
        settle(phone) { !Analytics.sending && Analytics.retryAt > 0L }
        assertTrue(Analytics.pending.isNotEmpty())
        assertTrue(Analytics.retryAt > System.currentTimeMillis())
        LocalHttps.speed.refuse = false
        val uploads = LocalHttps.speed.uploads.size
        phone.tick(6 * 60_000L)
        settle(phone) { LocalHttps.speed.uploads.size > uploads && !Analytics.sending }
        val sent = JSONObject(LocalHttps.speed.uploads.last()).getJSONArray("buckets")
        assertTrue(sent.length() >= 2)
        assertTrue(sent.getJSONObject(0).getInt("n") > 0)
        assertTrue(Analytics.pending.all { it.optLong("at") > sent.getJSONObject(sent.length() - 1).optLong("at") })
    }

    @Test
    fun theDiaryKeepsItsSevenNewestDays() {
        val phone = TestApp.phone()
        val dir = File(phone.app.filesDir, "diary")
        dir.mkdirs()
        for (d in 1..10) File(dir, String.format("diary-2026-01-%02d.txt", d)).writeText("x")
        File(dir, "notes.txt").writeText("kept")
        AppLog.diaryDir = dir
        Uploader(0).run()
        val days = dir.list()!!.filter { it.startsWith("diary-") }.sorted()
        assertEquals(7, days.size)
        assertEquals("diary-2026-01-10.txt", days.last { it.startsWith("diary-2026-01") })
        assertFalse("diary-2026-01-03.txt" in days)
        assertTrue(File(dir, "notes.txt").exists())
    }

    @Test
    fun anOfferedReleaseLightsTheDotAndAMatchingDownloadIsVerified() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        settle(phone) { activity.binding.leadingIcon.visibility == View.VISIBLE }
        assertTrue(activity.isUpdateDotPulsing)
        activity.binding.leadingIcon.performClick()
        val (download, status) = updateDialog()
        download.performClick()
        settle(phone) { activity.verifiedUpdateFile != null }
        assertEquals(status.text.toString(), "Install", download.text.toString())
        assertEquals("Downloaded and checked.", status.text.toString())
        assertTrue(activity.verifiedUpdateFile!!.exists())
    }

    @Test
    fun aDownloadWithAnotherFingerprintIsDeleted() {
        LocalHttps.updates.wrongFingerprint = true
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        settle(phone) { activity.binding.leadingIcon.visibility == View.VISIBLE }
        activity.binding.chartButton.performClick()
        val (download, status) = updateDialog()
        download.performClick()
        settle(phone) { download.text.toString() == "Try again" }
        assertEquals("The file's fingerprint doesn't match the release: it was not installed.", status.text.toString())
        assertNull(activity.verifiedUpdateFile)
        assertFalse(File(activity.cacheDir, "updates/arnab-2.0.apk").exists())
    }

    private fun updateDialog(): Pair<Button, TextView> {
        val views = TestApp.all(ShadowDialog.getLatestDialog().window!!.decorView)
        val download = views.filterIsInstance<Button>().first { it.text.toString() == "Download" }
        val status = views.filterIsInstance<TextView>().first { it.text.endsWith(" KB") }
        return download to status
    }
}
