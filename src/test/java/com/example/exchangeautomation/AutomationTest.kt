package com.example.exchangeautomation

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.PowerManager
import androidx.appcompat.app.AlertDialog
import app.ui.ActivityLog
import app.ui.AppSettings
import app.ui.DestinationKind
import app.ui.ErrorKind
import app.ui.PinLimitGuard
import app.ui.RateParser
import app.ui.UssdReply
import app.ui.UssdRunner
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
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

/** The sweep over USSD, and sending to a recipient with the bank lock. */
@RunWith(RobolectricTestRunner::class)
class AutomationTest {
    @After
    fun finish() = TestApp.finish()

    @Test
    fun sweepSendsWhatArrivedToTheDestination() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        activity.setAutomationEnabled(true)
        phone.tick(31_000)
        assertEquals(listOf("*220#", "*220*0634000001*12.33#"), phone.carrier.dialled)
        assertEquals(BigDecimal("0.01"), phone.carrier.balance)
        assertEquals(BigDecimal("12.33"), phone.carrier.received["0634000001"])
        val entry = ActivityLog.load(activity).first()
        assertEquals("success", entry.status)
        assertEquals("12.33", entry.amount)
        assertNotNull(entry.tix)
        phone.tick(2000)
        assertEquals("$12.33", activity.binding.balanceLabel.text.toString())
    }

    @Test
    fun aRejectedPinStopsAutomationAndAlerts() {
        val phone = TestApp.phone()
        phone.carrier.pin = "9999"
        val activity = TestApp.start(phone)
        activity.setAutomationEnabled(true)
        phone.tick(31_000)
        assertFalse(AppSettings.isAutomationOn(activity))
        assertEquals(BigDecimal("12.34"), phone.carrier.balance)
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(manager).getNotification(2011))
        phone.tick(60_000)
        assertEquals(2, phone.carrier.dialled.size)
    }

    @Test
    fun pinLimitPausesUssdForFifteenMinutes() {
        val phone = TestApp.phone()
        phone.carrier.pinLimit = true
        val activity = TestApp.start(phone)
        activity.setAutomationEnabled(true)
        phone.tick(31_000)
        assertTrue(PinLimitGuard.isPaused())
        assertTrue(AppSettings.isAutomationOn(activity))
        val dialled = phone.carrier.dialled.size
        phone.tick(14 * 60_000L)
        assertEquals(dialled, phone.carrier.dialled.size)
        phone.carrier.pinLimit = false
        phone.tick(2 * 60_000L)
        assertFalse(PinLimitGuard.isPaused())
        assertEquals(BigDecimal("12.33"), phone.carrier.received["0634000001"])
    }

    @Test
    fun lockedBankAsksFirstAndYesLetsOneTryThrough() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        AppSettings.prefs(activity).edit().putLong("bank_kaafi_locked_at", 1L).apply()
        activity.wrapper.runWithUnlockCheck { activity.wrapper.sendTo(DestinationKind.MERCHANT, "0634999000") {} }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(phone.carrier.dialled.isEmpty())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.tick(2000)
        assertFalse(UssdRunner.isKaafiLocked(activity))
        assertEquals(listOf("*220#", "*883*0634999000*12.33#"), phone.carrier.dialled)
        assertEquals(BigDecimal("12.33"), phone.carrier.received["0634999000"])
        assertFalse(AppSettings.prefs(activity).getBoolean("bank_kaafi_unlock_try", false))
        assertEquals("success", ActivityLog.load(activity).first().status)
    }

    @Test
    fun aSendFirstFailsOnlyTheStaleSendingRows() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        val dao = app.data.AppDatabase.get(activity).appDao()
        for (minutes in listOf(4L, 1L)) dao.insert(app.data.ActivityEntry().apply {
            time = System.currentTimeMillis() - minutes * 60_000L; status = "sending"; amount = "1.00"
        })
        var ready = false
        activity.wrapper.runWithUnlockCheck { ready = true }
        assertTrue(ready)
        assertEquals(listOf("sending" to "", "failed" to "interrupted"), ActivityLog.load(activity).map { it.status to it.detail })
    }

    @Test
    fun notYetKeepsTheLockAndSendsNothing() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        AppSettings.prefs(activity).edit().putLong("bank_kaafi_locked_at", 1L).apply()
        activity.wrapper.runWithUnlockCheck { activity.wrapper.sendTo(DestinationKind.MERCHANT, "0634999000") {} }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        phone.tick(2000)
        assertTrue(UssdRunner.isKaafiLocked(activity))
        assertTrue(phone.carrier.dialled.isEmpty())
    }

    @Test
    fun wrongBankPinsLockTheBankServiceOnTheThird() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        phone.carrier.bankAccount = "0000"
        for (i in 1..3) {
            activity.wrapper.sendTo(DestinationKind.MERCHANT, "0634999000") {}
            phone.tick(2000)
            assertEquals(i == 3, UssdRunner.isKaafiLocked(activity))
        }
        assertTrue(phone.carrier.kaafiLocked)
        assertEquals(3, ActivityLog.load(activity).count { it.status == "failed" })
    }

    @Test
    fun backgroundModePutsThePinInTheCode() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        AppSettings.prefs(activity).edit().putBoolean("background_mode", true).apply()
        var done = false
        activity.wrapper.sendTo(DestinationKind.PHONE, "0634777000") { done = true }
        phone.tick(2000)
        assertEquals(listOf("*220#", "*220*0634777000*12.33*1234#"), phone.carrier.dialled)
        assertTrue(done)
        val entry = ActivityLog.load(activity).first()
        assertEquals("success", entry.status)
        assertEquals("to PHONE:0634777000", entry.detail)
    }

    @Test
    fun aSendWaitsWhileAnotherPopupShows() {
        val phone = TestApp.phone()
        TestApp.start(phone)
        phone.carrier.showForeignPopup("Some other USSD reply")
        UssdAccessibilityService.instance!!.send(0L, "5.00", "sweep")
        phone.tick(1500)
        assertTrue(phone.carrier.dialled.isEmpty())
        shadowOf(UssdAccessibilityService.instance!!).setRootInActiveWindow(null)
        phone.tick(2000)
        assertEquals(listOf("*220*0634000001*5.00#"), phone.carrier.dialled)
    }

    @Test
    fun aCheckThatWokeTheScreenTurnsItBackOff() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        AppSettings.prefs(activity).edit().putBoolean("wake_screen", true).apply()
        phone.carrier.balance = BigDecimal("0.10")
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        activity.setAutomationEnabled(true)
        phone.tick(30_000)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        phone.tick(3000)
        val service = UssdAccessibilityService.instance!!
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun replyRules() {
        assertEquals(12.34, RateParser.parseRate("ZAAD: Hadhaag: $12.34")!!, 0.0)
        assertEquals(7.5, RateParser.parseRate("Lacag $3.00 ... Hadhaagaagu waa $7.5")!!, 0.0)
        assertEquals(4.25, RateParser.parseRate("You got $1.50, then $4.25")!!, 0.0)
        assertNull(RateParser.parseRate("no amount $5"))
        assertEquals("12.33", RateParser.formatRate(12.34))
        assertEquals("0.2", RateParser.formatRate(0.21))
        assertNull(RateParser.formatRate(0.204))
        assertTrue(UssdReply.classify("ZAAD: Waxaad $1.00 u dirtay 0634. Tix: 42.").let { it.ok && it.tix == "42" })
        assertEquals(ErrorKind.PIN, UssdReply.classify("ZAAD: PIN-ka waa khalad (wrong PIN).").kind)
        assertTrue(UssdReply.classify("Telesom: pin limit reached.").pinLimit)
        assertEquals(ErrorKind.LOCKED, UssdReply.classify("KAAFI: adeegga bangiga waa xiran (locked).").kind)
        assertEquals(ErrorKind.OUTAGE, UssdReply.classify("Haraagaagu kuma filna").kind)
        assertEquals("0634", MainActivity.checkNumber("0634"))
        assertTrue(runCatching { MainActivity.checkNumber("06-34") }.isFailure)
        assertEquals("*883", MainActivity.resolveCode("*220", true))
        assertEquals("*220", MainActivity.resolveCode("*220", false))
    }
}
