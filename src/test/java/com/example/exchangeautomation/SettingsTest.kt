/*
 * Checks that the settings screen, the account setup dialogs and the options sheet write the
 * shared preferences the rest of the app reads, and that those preferences then change what the
 * app does. Most tests build a phone with TestApp.phone and start MainActivity with TestApp.start,
 * which stores an account and the onboarded flag unless withAccount is false. They then move to
 * the settings tab through the settings helper before touching its widgets. phone.tick advances
 * the clock that the app's timers and posted work run on, so each action that schedules work is
 * followed by a tick before anything is asserted.
 */
package com.example.exchangeautomation

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import app.compat.CompatWrapper
import app.ui.AccountInput
import app.ui.AppSettings
import app.ui.LayoutScreen
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings and account setup, and the options sheet. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Runs after every test and joins the app's "Thread-" threads for up to 300 rounds, failing
     * the test if any is still alive, so nothing they post reaches the next test.
     */
    @After
    fun finish() = TestApp.finish()

    /**
     * Selecting the bottom navigation item switches screens; the 100 ms tick lets the posted
     * switch run before the caller reads the settings widgets.
     */
    private fun settings(phone: stubs.Phone, activity: MainActivity) {
        activity.binding.bottomNavigation.selectedItemId = R.id.nav_screen_settings
        phone.tick(100)
    }

    /**
     * Automation is turned on first, because the chip click restarts a sweep only when automation
     * is on. The first code dialled is the "*220" service code stored by TestApp.account, with "#"
     * appended.
     */
    @Test
    fun chipStoresItsModeAndRestartsTheSweepAtThatPace() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        settings(phone, activity)
        activity.binding.autoTradeSwitch.performClick()
        assertTrue(AppSettings.isAutomationOn(activity))
        activity.binding.chipGroup.findViewById<Chip>(R.id.chip_3)!!.performClick()
        assertEquals("3", AppSettings.prefs(activity).getString("sweep_interval_mode", null))
        // The 3500 ms tick has to cover the pace that mode "3" sets; take(1) compares only the
        // first dialled code, so later dials don't change the result.
        phone.tick(3500)
        assertEquals(listOf("*220#"), phone.carrier.dialled.take(1))
    }

    @Test
    fun everyChipMapsToItsMode() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        settings(phone, activity)
        // mapOf keeps insertion order, so "smart" is clicked last and is the stored mode that the
        // check after the loop expects.
        val modes = mapOf(R.id.chip_3 to "3", R.id.chip_5 to "5", R.id.chip_10 to "10", R.id.chip_15 to "15",
            R.id.chip_30 to "30", R.id.chip_60 to "60", R.id.chip_120 to "120", R.id.chip_smart to "smart")
        for ((id, mode) in modes) {
            activity.binding.chipGroup.findViewById<Chip>(id)!!.performClick()
            assertEquals(mode, AppSettings.prefs(activity).getString("sweep_interval_mode", null))
        }
        // While the screen sets the chips itself nothing is stored.
        activity.updatingIntervalChips = true
        // check fires the group's listener just as a click would, so the unchanged "smart" value
        // shows the flag alone keeps the preference from being written.
        activity.binding.chipGroup.check(R.id.chip_60)
        assertEquals("smart", AppSettings.prefs(activity).getString("sweep_interval_mode", null))
    }

    @Test
    fun themeChoiceSetsTheNightModeAndSurvivesARestart() {
        val phone = TestApp.phone()
        // Robolectric recreates an activity only with frames that don't wait for the clock, so
        // no endless animation may run: no update is offered here.
        stubs.LocalHttps.updates.offer = false
        org.robolectric.shadows.ShadowChoreographer.setPaused(false)
        val expected = listOf(R.id.ch_t_light to AppCompatDelegate.MODE_NIGHT_NO, R.id.ch_t_dark to AppCompatDelegate.MODE_NIGHT_YES)
        TestApp.account(phone.app)
        AppSettings.prefs(phone.app).edit().putBoolean("onboarded", true).apply()
        // The activity is built directly rather than through TestApp.start so the test keeps its
        // controller, which is why the account and the onboarded flag are written by hand just
        // before.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settings(phone, controller.get())
        // Each check must change the default night mode at once, before any tick; the 300 ms tick
        // lets the work the change starts settle before the next choice. Dark comes last, so
        // "dark" is what must be stored.
        for ((id, mode) in expected) {
            controller.get().binding.modeGroup.check(id)
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            phone.tick(300)
        }
        assertEquals("dark", AppSettings.getAppTheme(phone.app))
        // A second activity on the same phone has to read the stored "dark" back, checking the
        // dark button and applying night mode again.
        val again = TestApp.start(phone)
        settings(phone, again)
        assertEquals(R.id.ch_t_dark, again.binding.modeGroup.checkedRadioButtonId)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        again.binding.modeGroup.check(R.id.ch_t_system)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // Turns the update offer back on for the tests that follow.
        stubs.LocalHttps.updates.offer = true
    }

    @Test
    fun destinationChoiceChangesTheHint() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        settings(phone, activity)
        // Each choice replaces the hint on priceEdit, so the two checks don't depend on their
        // order.
        activity.binding.sideGroup.check(R.id.ch_d_merchant)
        assertEquals("Merchant number that receives the money", activity.binding.priceEdit.hint.toString())
        activity.binding.sideGroup.check(R.id.ch_d_phone)
        assertEquals("Phone number that receives the money", activity.binding.priceEdit.hint.toString())
    }

    @Test
    fun eachSwitchTogglesAndShowsTheStateThatHolds() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        settings(phone, activity)
        val b = activity.binding
        // Each switch is paired with the preference key it writes. The starting state is read from
        // the switch itself, so the test holds whatever default the screen shows.
        val rows = listOf(b.notifySwitch to "alarms_on", b.darkModeSwitch to "background_mode", b.vibrateSwitch to "transfer_sound_away",
            b.soundSwitch to "sound_on", b.alertSwitch to "wake_screen")
        for ((sw, key) in rows) {
            val before = sw.isChecked
            sw.performClick()
            // getBoolean defaults to false, so this passes only if the key is written with the
            // flipped value, not merely left absent.
            assertEquals(!before, AppSettings.prefs(activity).getBoolean(key, false))
            assertEquals(!before, sw.isChecked)
        }
        // Read after all five switches have flipped once, so the label must reflect the new switch
        // states and not the ones the screen opened with.
        assertEquals("Transfers are silent.", b.commissionLabel.text.toString())
        // Automation refuses without a destination: the switch shows it stayed off.
        AppSettings.prefs(activity).edit().remove("dest_number").apply()
        b.autoTradeSwitch.performClick()
        assertFalse(AppSettings.isAutomationOn(activity))
        assertFalse(b.autoTradeSwitch.isChecked)
    }

    @Test
    fun accountSetupFeedsReadSettings() {
        val phone = TestApp.phone()
        // Without an account, openSettingsScreen shows the LayoutScreen setup dialog, which the
        // 200 ms tick lets appear.
        val activity = TestApp.start(phone, withAccount = false)
        activity.openSettingsScreen()
        phone.tick(200)
        val screen = ShadowDialog.getLatestDialog() as LayoutScreen
        // The fields sit in the first LinearLayout under the screen root. Their EditTexts are
        // taken in order, and the final AccountInput shows they are read as code, wallet number
        // and bank account.
        val fields = (0 until screen.root.childCount).map { screen.root.getChildAt(it) }.filterIsInstance<LinearLayout>().first()
        val edits = (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<EditText>()
        // The spaces around " *220 " must be trimmed, since the saved code is compared as "*220".
        edits[0].setText(" *220 ")
        edits[1].setText("0634555666")
        edits[2].setText("1122334455")
        (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<Button>().first().performClick()
        phone.tick(100)
        // Saving the fields moves setup to step 3 and opens the PIN dialog that is read next.
        assertEquals(3, AppSettings.getStep(activity))
        val pinDialog = ShadowDialog.getLatestDialog() as AlertDialog
        val pins = TestApp.all(pinDialog.window!!.decorView).filterIsInstance<EditText>()
        // Both PIN fields get the same value, so the positive button accepts it.
        pins[0].setText("4321")
        pins[1].setText("4321")
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.tick(100)
        // readSettings must return code, wallet number, PIN and bank account in that order, with
        // the PIN taken from the dialog. Once the PIN is saved, the step falls back to 0.
        assertEquals(AccountInput("*220", "0634555666", "4321", "1122334455"), CompatWrapper(2, activity).readSettings())
        assertEquals(0, AppSettings.getStep(activity))
    }

    @Test
    fun copyKeepsTheMaskedFieldsFromTheInput() {
        val input = AccountInput("*220", "0634", "1111", "2222")
        // With 12, the two given values replace the first two fields and the nulls keep the last
        // two. With 15, all nulls return input unchanged. With 10, only the first and third values
        // are taken, while "b" and "d" are dropped in favour of input's "0634" and "2222".
        assertEquals(AccountInput("*883", "0999", "1111", "2222"), AccountInput.copy(input, "*883", "0999", null, null, 12))
        assertEquals(input, AccountInput.copy(input, null, null, null, null, 15))
        assertEquals(AccountInput("a", "0634", "c", "2222"), AccountInput.copy(input, "a", "b", "c", "d", 10))
    }

    /**
     * Searches the latest dialog's whole view tree for the first Button whose text equals text
     * exactly; first throws NoSuchElementException if there is none.
     */
    private fun sheetButton(text: String): Button {
        return TestApp.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == text }
    }

    /**
     * Climbs two parents up from the title label, so it needs the label to sit inside a container
     * that is itself inside the clickable row.
     */
    private fun sheetRow(title: String): android.view.View {
        val label = TestApp.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.widget.TextView>().first { it.text.toString() == title }
        return (label.parent as android.view.View).parent as android.view.View
    }

    @Test
    fun optionsSheetActionsDoWhatTheirLabelsSay() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        // The back icon opens the options sheet. After this first use, the sheet is reopened with
        // showOptionsSheet, since each action closes it or covers it.
        activity.binding.backIconButton.performClick()
        sheetButton("Turn on").performClick()
        phone.tick(100)
        assertTrue(AppSettings.isAutomationOn(activity))
        // "Turn on" must also dismiss the sheet, not just switch automation on.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        activity.showOptionsSheet()
        sheetButton("Change").performClick()
        phone.tick(200)
        assertTrue(ShadowDialog.getLatestDialog() is LayoutScreen)
        // Dismissed by hand, so the next sheet becomes the latest dialog again.
        ShadowDialog.getLatestDialog().dismiss()
        activity.showOptionsSheet()
        sheetRow("Permissions").performClick()
        phone.tick(200)
        assertEquals(android.view.View.VISIBLE, activity.binding.mainScroll.visibility)
        // The self-check passes because TestApp.phone granted the permissions and enabled
        // accessibility on this phone.
        assertEquals("Self-check passed: everything Arnab needs is in place.", ShadowToast.getTextOfLatestToast())
        activity.showOptionsSheet()
        sheetRow("Last report").performClick()
        phone.tick(200)
        // "Last report" must switch the toggle group to the reports tab.
        assertEquals(R.id.tab_reports, activity.binding.toggleGroup.checkedButtonId)
    }
}
