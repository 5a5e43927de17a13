/*
 * Flips one switch row's setting. Kinds: 0 automation, 1 alarm sounds, 2 background mode, 3 away
 * sound, 4 transfer sound, 5 waking the screen for checks. Automation goes through
 * MainActivity, which may refuse to turn it on.
 */
package app.ui

import app.functions.Action
import com.example.exchangeautomation.MainActivity

class ToggleAction(val activity: MainActivity, val kind: Int) : Action {
    override fun invoke(): Any? {
        if (kind == 0) {
            activity.setAutomationEnabled(!AppSettings.isAutomationOn(activity))
            return null
        }
        val key = SwitchStateSource.keys[kind]
        val prefs = AppSettings.prefs(activity)
        val on = !prefs.getBoolean(key, SwitchStateSource.defaults[kind])
        prefs.edit().putBoolean(key, on).apply()
        AppLog.log("SETTINGS", "$key ${if (on) "on" else "off"}")
        return null
    }
}
