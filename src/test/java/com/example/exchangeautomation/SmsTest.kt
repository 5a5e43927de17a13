/*
 * Feeds SMS messages to the app through phone.carrier.sendSms and checks what gets recorded:
 * ActivityLog entries, the per-day customer set in the "customers_today" preferences, rate-watch
 * state in "rate_watch" and notification 2101. Payment messages are handled on a background
 * thread, so tests that read the customer set poll with settle, while the others only tick.
 * RateChangeNotifier.onRateSample and Notifications.isAllowedCode are also called directly, to pin
 * down the rules the SMS tests rely on.
 */
package com.example.exchangeautomation

import android.app.NotificationManager
import android.view.View
import app.ui.ActivityLog
import app.ui.Notifications
import app.ui.RateChangeNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Incoming SMS. */
@RunWith(RobolectricTestRunner::class)
class SmsTest {
    @After
    fun finish() = TestApp.finish()

    /**
     * The tests expect this text to give amount "5.00", Tix "88001122" and payer "252634567890".
     * The other wording in the file has no bracketed prefix and is still read.
     */
    private val payment = "[-ZAAD-] Waxaad $5.00 ka heshay 252634567890 (Ahmed Ali). Tix: 88001122"

    /** The payment is handled on its own thread (goAsync): waits for it a little. */
    private fun settle(phone: stubs.Phone, done: () -> Boolean) {
        // At most 50 rounds, each with a 100 ms tick and a 20 ms real sleep so the thread can
        // progress. It returns as soon as done holds; if done never holds, it returns quietly and
        // the asserts that follow report the failure.
        for (i in 0 until 50) {
            phone.tick(100)
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Asserts that the stored "day" is today's date in yyyy-MM-dd (Locale.US), so the set returned
     * belongs to today. A missing "seen" key yields an empty set.
     */
    private fun customers(phone: stubs.Phone): Set<String> {
        val prefs = phone.app.getSharedPreferences("customers_today", 0)
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), prefs.getString("day", null))
        return prefs.getStringSet("seen", emptySet())!!
    }

    @Test
    fun aTrustedPaymentSmsGoesToTheLogAndTheCustomers() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        phone.carrier.sendSms("ZAAD", payment)
        // The payment's thread counts the customer last.
        settle(phone) { phone.app.getSharedPreferences("customers_today", 0).contains("seen") }
        // single fails unless exactly one entry was logged.
        val entry = ActivityLog.load(activity).single()
        assertEquals("received", entry.status)
        assertEquals("5.00", entry.amount)
        assertEquals("88001122", entry.tix)
        assertEquals(setOf("252634567890"), customers(phone))
        // The same payment again (same Tix) is not logged twice; another payer counts once more.
        phone.carrier.sendSms("ZAAD", payment)
        phone.carrier.sendSms("ZAAD", "Waxaad $2.50 ka heshay 252611111111. Tix: 88001123")
        // Waits on the customer count, which reaches 2 only after both later messages have been
        // handled.
        settle(phone) { customers(phone).size == 2 }
        assertEquals(2, ActivityLog.load(activity).size)
        assertEquals(setOf("252634567890", "252611111111"), customers(phone))
    }

    @Test
    fun anUnknownSenderChangesNothing() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        // A phone-number sender is rejected even when the text is a valid payment.
        phone.carrier.sendSms("252699999999", payment)
        // "ZAADX" is refused even though it begins with an accepted code, and its text is a
        // deposit that an accepted sender would get logged.
        phone.carrier.sendSms("ZAADX", "$12.00 ku shubtey bank")
        phone.tick(500)
        assertTrue(ActivityLog.load(activity).isEmpty())
    }

    @Test
    fun bankDepositsAreRecorded() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        phone.carrier.sendSms("KAAFI", "Lacag dhan $12.00 ku shubtey bank-gaaga.")
        phone.carrier.sendSms("KAAFI", "USD 7.50 ayaa dhigatay xisaabtaada bangiga.")
        phone.tick(500)
        val entries = ActivityLog.load(activity)
        // The two wordings put the amount after "$" and after "USD". The amounts are compared
        // sorted because the order of the log isn't fixed here.
        assertEquals(listOf("7.50", "12.00").sorted(), entries.map { it.amount }.sorted())
        assertTrue(entries.all { it.status == "success" && it.source == "bank" })
    }

    @Test
    fun aRateChangeSeenTwiceShowsTheBannerAndNotifies() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        val manager = activity.getSystemService(NotificationManager::class.java)
        // The first sample, 8,600, is adopted at once, and 8,650 seen only once doesn't notify
        // yet.
        phone.carrier.sendSms("TELESOM", "$1 u sariftay SLSH 8,600")
        phone.carrier.sendSms("TELESOM", "$1 u sariftay SLSH 8,650")
        phone.tick(300)
        assertNull(shadowOf(manager).getNotification(2101))
        // A different wording with the same 8,650 counts as the second sighting in a row, so the
        // rate is adopted and notification 2101 is posted.
        phone.carrier.sendSms("TELESOM", "Maanta $1 u sariftay SLSH 8,650")
        phone.tick(300)
        assertNotNull(shadowOf(manager).getNotification(2101))
        // The banner is read after refreshDashboard, and it shows old and new values with grouping
        // commas; clicking it hides it.
        activity.refreshDashboard()
        assertEquals(View.VISIBLE, activity.binding.homeBanner.visibility)
        assertEquals("Bank rate changed\n$ \u2192 Shilling: 8,600 \u2192 8,650", activity.binding.homeBanner.text.toString())
        activity.binding.homeBanner.performClick()
        assertEquals(View.GONE, activity.binding.homeBanner.visibility)
    }

    @Test
    fun rateRules() {
        val phone = TestApp.phone()
        val prefs = phone.app.getSharedPreferences("rate_watch", 0)
        // A sample whose first amount is 2.0 isn't stored at all.
        RateChangeNotifier.onRateSample(phone.app, "to_slsh", 2.0, 17200.0)
        assertFalse(prefs.contains("rate_to_slsh"))
        RateChangeNotifier.onRateSample(phone.app, "to_slsh", 1.0, 8600.4)
        // 8600.4 is stored as the Int 8600.
        assertEquals(8600, prefs.getInt("rate_to_slsh", 0))
        // A new value must be seen twice in a row; the adopted value in between cancels it.
        RateChangeNotifier.onRateSample(phone.app, "to_slsh", 1.0, 8650.0)
        RateChangeNotifier.onRateSample(phone.app, "to_slsh", 1.0, 8600.0)
        RateChangeNotifier.onRateSample(phone.app, "to_slsh", 1.0, 8650.0)
        // 8650, 8600, 8650 never gives 8650 two sightings in a row, so 8600 stays.
        assertEquals(8600, prefs.getInt("rate_to_slsh", 0))
        RateChangeNotifier.onRateSample(phone.app, "to_slsh", 1.0, 8650.0)
        // This 8650 directly follows the previous one, which makes two in a row, so it is adopted.
        assertEquals(8650, prefs.getInt("rate_to_slsh", 0))
        // A second direction's change joins the recent banner instead of replacing it.
        RateChangeNotifier.onRateSample(phone.app, "to_usd", 1.0, 8700.0)
        RateChangeNotifier.onRateSample(phone.app, "to_usd", 1.0, 8750.0)
        RateChangeNotifier.onRateSample(phone.app, "to_usd", 1.0, 8750.0)
        // The banner keeps the to_slsh line and adds the to_usd line after a newline, each as "old
        // → new" with grouping commas.
        assertEquals("$ \u2192 Shilling: 8,600 \u2192 8,650\nShilling \u2192 $: 8,700 \u2192 8,750", prefs.getString("banner", null))
    }

    @Test
    fun trustedSenderIdsAreMatchedNormalized() {
        // Surrounding spaces, letter case and a hyphen are ignored. Any extra character, such as a
        // trailing digit or a phone number, is rejected.
        assertTrue(Notifications.isAllowedCode(" zaad "))
        assertTrue(Notifications.isAllowedCode("Tele-som"))
        assertFalse(Notifications.isAllowedCode("ZAAD2"))
        assertFalse(Notifications.isAllowedCode("+252634567890"))
    }
}
