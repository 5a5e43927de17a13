package com.example.exchangeautomation

import android.content.DialogInterface
import android.graphics.drawable.NinePatchDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.ActivityLog
import app.ui.AppSettings
import app.ui.CardPatternDrawable
import app.ui.ClickHandler
import app.ui.DailyHistory
import app.ui.HistoryItem
import app.ui.HistoryPillController
import app.ui.ReportLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The today-total card, the history list, the today summary and clearing the logs. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @After
    fun finish() = TestApp.finish()

    @Test
    fun cardShowsTheStyleAndRollsToTheNewTotal() {
        val phone = TestApp.phone()
        ActivityLog.record(phone.app, "success", "ussd", "5.00", "", "1")
        val activity = TestApp.start(phone)
        val b = activity.binding
        assertTrue(b.cardTodayTotal.background is NinePatchDrawable)
        assertEquals("$5.00", b.balanceLabel.text.toString())
        ActivityLog.record(activity, "success", "ussd", "12.33", "", "2")
        phone.tick(50)
        assertTrue(activity.amountAnimating)
        phone.tick(2000)
        assertFalse(activity.amountAnimating)
        assertEquals("$17.33", b.balanceLabel.text.toString())
        AppSettings.prefs(activity).edit().putString("card_style", "rings").apply()
        activity.refreshDashboard()
        assertTrue(b.cardTodayTotal.background is CardPatternDrawable)
    }

    @Test
    fun historyHeaderSticksAndThePillMarksUnseenEntries() {
        val phone = TestApp.phone()
        for (i in 1..30) ActivityLog.record(phone.app, "success", "ussd", "1.00", "", "t$i")
        val activity = TestApp.start(phone)
        val b = activity.binding
        assertEquals(30, b.historyPanel.childCount)
        b.roundedChartScroll.scrollTo(0, b.historyPanel.top + activity.dp(200))
        phone.tick(300)
        assertTrue(activity.pills.stickyShown)
        assertEquals(View.VISIBLE, activity.pills.sticky.visibility)
        ActivityLog.record(activity, "success", "ussd", "2.00", "", "new")
        phone.tick(300)
        assertEquals(View.VISIBLE, activity.pills.pill.visibility)
        assertEquals("\u2191 1 new", activity.pills.pill.text.toString())
        activity.pills.pill.performClick()
        phone.tick(1000)
        assertEquals(View.GONE, activity.pills.pill.visibility)
        val newest = ActivityLog.load(activity).maxOf { it.time }
        assertEquals(newest, activity.getSharedPreferences("home_seen", 0).getLong("newest", 0L))
    }

    @Test
    fun headerAndPillThresholds() {
        val phone = TestApp.phone()
        for (i in 1..30) ActivityLog.record(phone.app, "success", "ussd", "1.00", "", "t$i")
        val activity = TestApp.start(phone)
        val b = activity.binding
        val pills = activity.pills
        val threshold = b.cardTodayTotal.height + b.cardTodayTotal.top - activity.dp(8)
        b.roundedChartScroll.scrollTo(0, threshold)
        pills.updateOverlays()
        assertFalse(pills.stickyShown)
        b.roundedChartScroll.scrollTo(0, threshold + 1)
        pills.updateOverlays()
        assertTrue(pills.stickyShown)
        // Past the history's top by 24 dp (plus the header) counts as scrolled past.
        val listTop = b.historyPanel.top + b.listPanel.top
        b.roundedChartScroll.scrollTo(0, listTop + activity.dp(24) - pills.sticky.height)
        assertFalse(pills.isHistoryScrolledPast())
        b.roundedChartScroll.scrollTo(0, listTop + activity.dp(24) - pills.sticky.height + 1)
        assertTrue(pills.isHistoryScrolledPast())
    }

    @Test
    fun seenSetIsSeededOnceFromTheStoredNewestTime() {
        val phone = TestApp.phone()
        phone.app.getSharedPreferences("home_seen", 0).edit().putLong("newest", 200L).apply()
        val pills = HistoryPillController(phone.app, TestApp.start(phone).binding, null) {}
        val old = HistoryItem("a", 100L, 1.0, "ussd")
        val edge = HistoryItem(null, 200L, 2.0, "ussd")
        val fresh = HistoryItem("c", 300L, 3.0, "ussd")
        assertEquals(listOf(fresh), pills.filterUnseen(arrayListOf(old, edge, fresh)))
        phone.app.getSharedPreferences("home_seen", 0).edit().putLong("newest", 999L).apply()
        assertEquals(listOf(fresh), pills.filterUnseen(arrayListOf(old, edge, fresh)))
        assertEquals("200|2.0", HistoryPillController.itemKey(edge))
    }

    @Test
    fun summarySheetShowsTodaysFiguresAgainstYesterday() {
        val phone = TestApp.phone()
        val now = Calendar.getInstance()
        val yesterday = now.clone() as Calendar
        yesterday.add(Calendar.DATE, -1)
        // Yesterday took $10 every hour, so by this minute it had 10 * hours-so-far.
        for (h in 0 until 24) {
            yesterday.set(Calendar.HOUR_OF_DAY, h)
            DailyHistory.record(phone.app, yesterday.timeInMillis, 10.0)
        }
        ActivityLog.record(phone.app, "success", "ussd", "20.00", "", "1")
        ActivityLog.record(phone.app, "success", "bank", "30.00", "", "2")
        ActivityLog.record(phone.app, "failed", "ussd", "99.00", "", null)
        val activity = TestApp.start(phone)
        ClickHandler(activity, 13).onClick(activity.binding.exportButton)
        phone.tick(300)
        val shown = TestApp.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown.contains("$50.00"))
        assertTrue(shown.contains("2"))
        val byNow = 10.0 * (now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0)
        if (byNow >= 0.01) {
            val change = Math.round((50.0 - byNow) / byNow * 100).toInt()
            assertTrue(shown.contains((if (change >= 0) "\u25b2 " else "\u25bc ") + Math.abs(change) + "%"))
        }
        assertTrue(shown.any { it.startsWith("$30.00") })
        assertTrue(shown.contains("Money in, each hour"))
    }

    @Test
    fun summarySheetOnAnEmptyDay() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        ClickHandler(activity, 13).onClick(activity.binding.exportButton)
        phone.tick(300)
        val shown = TestApp.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown.contains("No transfers yet today."))
        assertTrue(shown.contains("$0.00"))
    }

    @Test
    fun clearDialogsEmptyTheirLogOnlyOnClear() {
        val phone = TestApp.phone()
        ActivityLog.record(phone.app, "success", "ussd", "5.00", "", "1")
        ReportLog.report(phone.app, "test", "a report")
        val activity = TestApp.start(phone)
        ClickHandler(activity, 12).onClick(activity.binding.filterButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        phone.tick(100)
        assertEquals(1, ActivityLog.load(activity).size)
        ClickHandler(activity, 12).onClick(activity.binding.filterButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.tick(100)
        assertEquals(0, ActivityLog.load(activity).size)
        assertEquals(1, ReportLog.getLog(activity).size)
        ClickHandler(activity, 14).onClick(activity.binding.sortButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.tick(100)
        assertEquals(0, ReportLog.getLog(activity).size)
    }
}
