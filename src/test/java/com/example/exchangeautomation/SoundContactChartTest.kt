/*
 * Checks SoundManager playback through Robolectric's SoundPool shadow, the dial, settings and chat
 * actions reached through ClickHandler and InfoAndChartClickListener, and the transfer chart built
 * by TransferChartBuilder. The sound tests find the raw resource of a chosen sound and count how
 * often it was played, so SoundManager.soundPool must have been created by the started app first.
 * ClickHandler is built with a number that picks the action under test. TransferChartBuilder keeps
 * its period and selected date in static fields, which are set before the activity starts so the
 * chart opens on them.
 */
package com.example.exchangeautomation

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.InfoAndChartClickListener
import app.ui.AppSettings
import app.ui.ClickHandler
import app.ui.DailyHistory
import app.ui.SoundManager
import app.ui.TransferChartBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Transfer sounds, contact and permissions, and the transfer chart. */
@RunWith(RobolectricTestRunner::class)
class SoundContactChartTest {
    @After
    fun finish() = TestApp.finish()

    /**
     * The 50 ms tick lets the pool finish loading. first throws if no sound has that id, and rawId
     * is the resource whose playbacks are counted.
     */
    private fun loaded(phone: stubs.Phone, id: String): Int {
        phone.tick(50)
        return SoundManager.sounds.first { it.id == id }.rawId
    }

    @Test
    fun aSweptTransferPlaysTheChosenSound() {
        val phone = TestApp.phone()
        // The volume of 60 appears as a playback volume of 0.6 further down.
        AppSettings.prefs(phone.app).edit().putString("transfer_sound", "kalimba").putInt("sound_volume", 60).apply()
        val activity = TestApp.start(phone)
        val raw = loaded(phone, "kalimba")
        activity.setAutomationEnabled(true)
        // The 32 s tick must let exactly one swept transfer finish, since exactly one playback of
        // the chosen sound is expected.
        phone.tick(32_000)
        val plays = shadowOf(SoundManager.soundPool).getResourcePlaybacks(raw)
        assertEquals(1, plays.size)
        assertEquals(0.6f, plays[0].leftVolume, 0.001f)
    }

    @Test
    fun playsAreSpacedCappedAndSilentWithSoundOff() {
        val phone = TestApp.phone()
        TestApp.start(phone)
        val raw = loaded(phone, "classic_chime")
        // Nine plays are asked for. One starts within 10 ms and the second by 190 ms, but by about
        // 2.2 s only five have played, so the plays are both spaced and capped.
        SoundManager.playSounds(phone.app, 9)
        phone.tick(10)
        val pool = shadowOf(SoundManager.soundPool)
        assertEquals(1, pool.getResourcePlaybacks(raw).size)
        phone.tick(180)
        assertEquals(2, pool.getResourcePlaybacks(raw).size)
        phone.tick(2000)
        assertEquals(5, pool.getResourcePlaybacks(raw).size)
        // Clears the recorded plays so the count below starts again from zero.
        pool.clearPlayed()
        AppSettings.prefs(phone.app).edit().putBoolean("sound_on", false).apply()
        SoundManager.playSounds(phone.app, 2)
        phone.tick(1000)
        // With "sound_on" false, the plays asked for never reach the pool, even after 1000 ms.
        assertEquals(0, pool.getResourcePlaybacks(raw).size)
    }

    @Test
    fun anUnknownChoiceFallsBackToTheClassicChime() {
        val phone = TestApp.phone()
        AppSettings.prefs(phone.app).edit().putString("transfer_sound", "gone_sound").apply()
        // The unknown id "gone_sound" falls back to "classic_chime".
        assertEquals("classic_chime", SoundManager.getSelectedSound(phone.app).id)
    }

    @Test
    fun awaySoundIsOptInAndQuietRightAfterAWarmUp() {
        val phone = TestApp.phone()
        TestApp.start(phone)
        val raw = loaded(phone, "classic_chime")
        val pool = shadowOf(SoundManager.soundPool)
        // 5000 ms pass before the first playAway.
        phone.tick(5000)
        SoundManager.playAway(phone.app)
        phone.tick(100)
        // Without "transfer_sound_away", playAway plays nothing.
        assertEquals(0, pool.getResourcePlaybacks(raw).size)
        AppSettings.prefs(phone.app).edit().putBoolean("transfer_sound_away", true).apply()
        SoundManager.playAway(phone.app)
        phone.tick(100)
        assertEquals(1, pool.getResourcePlaybacks(raw).size)
        SoundManager.playAway(phone.app)
        phone.tick(100)
        // A second playAway 100 ms after the first adds no playback, so the count stays at 1.
        assertEquals(1, pool.getResourcePlaybacks(raw).size)
    }

    @Test
    fun contactButtonsDialAndOpenWhatsApp() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        // Action 21 starts ACTION_DIAL for a fixed tel: number, and 16 opens the accessibility
        // settings.
        ClickHandler(activity, 21).onClick(activity.binding.deleteButton)
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15555550123", dial.data.toString())
        ClickHandler(activity, 16).onClick(activity.binding.refreshButton)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // From here, starting an activity that no installed app can handle throws, so actions 22
        // and 9 take their failure paths and show the two different toasts.
        shadowOf(phone.app).checkActivities(true)
        ClickHandler(activity, 22).onClick(activity.binding.editButton)
        assertEquals("Couldn't open WhatsApp.", ShadowToast.getTextOfLatestToast())
        ClickHandler(activity, 9).onClick(activity.binding.editButton)
        assertEquals("WhatsApp isn't installed on this phone.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun helpDialogOpensAChatWithTheQuestionFilledIn() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        // The neutral button builds a chat link whose "text" parameter joins a greeting, the
        // "account" argument shown as "account setup" and the first argument "PIN step".
        InfoAndChartClickListener(activity, "PIN step", "Type the PIN", "account", 0).onClick(activity.binding.saveButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        phone.tick(50)
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("Salaan, I'm stuck on account setup: PIN step", chat.data!!.getQueryParameter("text"))
    }

    @Test
    fun grantingPermissionsRefreshesTheStatus() {
        // Without permissions, action 15 has to ask for them, and the request must include
        // CALL_PHONE.
        val phone = TestApp.phone(permissions = false)
        val activity = TestApp.start(phone)
        ClickHandler(activity, 15).onClick(activity.binding.shareButton)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CALL_PHONE))
        phone.grantPermissions().enableAccessibility()
        // The phone's permissions are granted before the granted result is fed back, so the status
        // the app recomputes sees them as in place.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        phone.tick(100)
        assertEquals("off", activity.bottomBar?.tag)
        // With everything in place, the bar and the label show automation off instead of a missing
        // permission.
        assertEquals("Automation is off.", activity.binding.equityLabel.text.toString())
    }


    @Test
    fun chartShowsThePeriodsTotalsAndOpensADay() {
        val phone = TestApp.phone()
        val today = Calendar.getInstance()
        val twoDaysAgo = today.clone() as Calendar
        twoDaysAgo.add(Calendar.DATE, -2)
        // 7.50 is recorded today and 2.50 two days ago, so the week total is $10.00 and each day
        // shows only its own amount.
        DailyHistory.record(phone.app, today.timeInMillis, 7.5)
        DailyHistory.record(phone.app, twoDaysAgo.timeInMillis, 2.5)
        TransferChartBuilder.period = "week"
        // Period and date are static and are not cleared by TestApp.resetProcess, so they are set
        // here before the activity starts.
        TransferChartBuilder.selectedDate = Calendar.getInstance()
        val activity = TestApp.start(phone)
        activity.openTab("Chart")
        phone.tick(100)
        assertTrue(activity.binding.countLabel.text.endsWith("$10.00"))
        val root = activity.binding.chartContainer.getChildAt(0) as LinearLayout
        val periods = root.getChildAt(0) as LinearLayout
        // The first child of the period row switches to "day" for selectedDate, which is today, so
        // the total becomes $7.50.
        periods.getChildAt(0).performClick()
        assertEquals("day", TransferChartBuilder.period)
        assertTrue(activity.binding.countLabel.text.endsWith("$7.50"))
        (root.getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        assertEquals("week", TransferChartBuilder.period)
        // The week's bars: seven columns, the fifth is two days ago; tapping it opens that day.
        val bars = root.getChildAt(1) as LinearLayout
        assertEquals(7, bars.childCount)
        // Tapping a bar sets selectedDate to that column's day and the period to "day".
        bars.getChildAt(4).performClick()
        assertEquals("day", TransferChartBuilder.period)
        assertEquals(twoDaysAgo.get(Calendar.DAY_OF_YEAR), TransferChartBuilder.selectedDate.get(Calendar.DAY_OF_YEAR))
        assertTrue(activity.binding.countLabel.text.endsWith("$2.50"))
        // The chart must also contain a line ending in ": $2.50" for the opened day.
        assertTrue(TestApp.texts(root).any { it.endsWith(": $2.50") })
    }
}
