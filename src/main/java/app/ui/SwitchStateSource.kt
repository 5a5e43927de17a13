/*
 * Reads the state a switch row shows: whether its setting is on, and a status line in a colour
 * that tells on from off. Kinds as in ToggleAction.
 */
package app.ui

import androidx.core.content.ContextCompat
import app.functions.Action
import com.example.exchangeautomation.MainActivity
import com.example.exchangeautomation.R
import core.Permissions

/**
 * kind indexes keys and defaults and chooses the wording, so it must be from 0 to 5.
 */
class SwitchStateSource(val activity: MainActivity, val kind: Int) : Action {
    override fun invoke(): Any {
        // Kind 0 asks AppSettings.isAutomationOn rather than reading keys[0]; the others read
        // their key with the default at the same index, for example kind 4 reads sound_on, which
        // defaults to true.
        val on = if (kind == 0) AppSettings.isAutomationOn(activity) else AppSettings.prefs(activity).getBoolean(keys[kind], defaults[kind])
        val status = when (kind) {
            // When automation is off, the permissions wording appears if either check reports
            // something missing.
            0 -> if (on) "On: Arnab checks the balance and sends what arrives."
            else if (Permissions.isMissingPermissions(activity) || Permissions.isMissingAccess(activity)) "Off: permissions are missing."
            else "Off: nothing is collected."
            1 -> if (on) "Alarms sound for a low battery and when nothing collects." else "Alarms show without sound."
            2 -> if (on) "Background: the PIN goes in the dialled code, no popup to answer." else "Foreground: Arnab answers Telesom's popups."
            3 -> if (on) "Plays once when money arrives while you're away." else "No away sound."
            // The sound's label is read on each call, so a newly chosen sound shows on the next
            // refresh.
            4 -> if (on) "Plays " + SoundManager.getSelectedSound(activity).label + " for each transfer." else "Transfers are silent."
            else -> if (on) "Wakes a dark screen to read Telesom's reply." else "Checks leave the screen as it is."
        }
        // Green marks on and the muted colour marks off, whatever the kind.
        val colour = ContextCompat.getColor(activity, if (on) R.color.up_green else R.color.text_muted)
        return SwitchState(status, colour, on)
    }

    companion object {
        /**
         * keys and defaults are parallel arrays of six entries; the same index refers to the same
         * switch.
         */
        @JvmField
        val keys = arrayOf("automation_on", "alarms_on", "background_mode", "transfer_sound_away", "sound_on", "wake_screen")

        @JvmField
        val defaults = booleanArrayOf(false, true, false, false, true, false)
    }
}
