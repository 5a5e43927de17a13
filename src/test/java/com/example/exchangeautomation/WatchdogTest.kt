/*
 * Drives the app's watchdog through stub phone and carrier objects, then checks which alarm
 * notifications are posted. Each test starts the app with automation on, changes the battery or
 * the USSD service, and lets simulated time pass with phone.tick. After each tick it reads
 * notification 2018 (the "Charge the phone" alarm) or 2014 (the "Nothing is collecting" alarm)
 * from Robolectric's NotificationManager shadow. Alarms appear only after a delay, and some clear
 * within one 6-second tick.
 */
package com.example.exchangeautomation

import android.app.Notification
import android.app.NotificationManager
import app.ui.AppSettings
import app.ui.PinLimitGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The watchdog's battery and nothing-collecting alarms. */
@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    @After
    fun finish() = TestApp.finish()

    /**
     * Returns null when nothing is posted under that id, so assertNull means the alarm is absent
     * or has cleared.
     */
    private fun notification(activity: MainActivity, id: Int): Notification? =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * Every test goes through this, so the watchdog always runs with automation on.
     */
    private fun collecting(phone: stubs.Phone): MainActivity {
        val activity = TestApp.start(phone)
        activity.setAutomationEnabled(true)
        // Checks find nothing to send, so the carrier stays quiet in these tests.
        phone.carrier.balance = java.math.BigDecimal("0.10")
        return activity
    }

    @Test
    fun lowBatteryAlarmSoundsUpdatesQuietlyAndClearsWhenCharging() {
        val phone = TestApp.phone().battery(5, false)
        val activity = collecting(phone)
        // 30 s at 5% is not yet enough for the alarm; after 40 s more, 70 s in all, it is posted.
        phone.tick(30_000)
        assertNull(notification(activity, 2018))
        phone.tick(40_000)
        val alarm = notification(activity, 2018)!!
        assertEquals("Charge the phone", alarm.extras.getString(Notification.EXTRA_TITLE))
        assertNotEquals("silent", alarm.group)
        // A change while the alarm stands replaces it in the "silent" group, so the new text shows
        // without sounding again.
        phone.battery(4, false)
        phone.tick(6000)
        val update = notification(activity, 2018)!!
        assertTrue(update.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Battery 4%"))
        assertEquals("silent", update.group)
        // Charging does not clear the alarm at once: it is still posted 30 s later and gone by 70
        // s.
        phone.battery(4, true)
        phone.tick(30_000)
        assertNotNull(notification(activity, 2018))
        phone.tick(40_000)
        assertNull(notification(activity, 2018))
    }

    @Test
    fun batteryThresholdsHaveHysteresis() {
        val phone = TestApp.phone().battery(8, false)
        val activity = collecting(phone)
        // At 8% the alarm never comes; at 5% it does. At 9% it stays, and only at 10% does it
        // clear.
        phone.tick(120_000)
        assertNull(notification(activity, 2018))
        phone.battery(5, false)
        phone.tick(6000)
        assertNotNull(notification(activity, 2018))
        phone.battery(9, false)
        phone.tick(6000)
        assertNotNull(notification(activity, 2018))
        phone.battery(10, false)
        phone.tick(6000)
        assertNull(notification(activity, 2018))
    }

    @Test
    fun nothingCollectingAlarmsAfterTwoMinutesAndClearsWhenUssdIsBack() {
        val phone = TestApp.phone()
        val activity = collecting(phone)
        // With the service gone, no alarm is posted at 100 s, and one is posted by 130 s.
        phone.service!!.onDestroy()
        phone.tick(100_000)
        assertNull(notification(activity, 2014))
        phone.tick(30_000)
        val alarm = notification(activity, 2014)!!
        assertEquals("Nothing is collecting", alarm.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(alarm.extras.getString(Notification.EXTRA_TEXT)!!.contains("USSD is off"))
        assertEquals("Open Accessibility", alarm.actions.single().title.toString())
        // Reconnecting the service clears the alarm within one 6 s tick.
        phone.enableAccessibility()
        phone.tick(6000)
        assertNull(notification(activity, 2014))
    }

    @Test
    fun aPinLimitPauseIsTheCauseWhileUssdRuns() {
        val phone = TestApp.phone()
        val activity = collecting(phone)
        // The USSD service still runs here, so the pause is given as the cause, and no
        // Accessibility action is offered.
        PinLimitGuard.pauseForPinLimit()
        phone.tick(130_000)
        val alarm = notification(activity, 2014)!!
        assertTrue(alarm.extras.getString(Notification.EXTRA_TEXT)!!.contains("PIN limit reached"))
        assertTrue(alarm.actions == null || alarm.actions.isEmpty())
    }

    @Test
    fun turningCollectingOffClearsBothAlarms() {
        val phone = TestApp.phone().battery(5, false)
        val activity = collecting(phone)
        phone.service!!.onDestroy()
        phone.tick(130_000)
        assertNotNull(notification(activity, 2018))
        assertNotNull(notification(activity, 2014))
        // Switching automation off clears both alarms by the next tick and stores the setting as
        // off.
        activity.setAutomationEnabled(false)
        phone.tick(6000)
        assertNull(notification(activity, 2018))
        assertNull(notification(activity, 2014))
        assertTrue(!AppSettings.isAutomationOn(activity))
    }
}
