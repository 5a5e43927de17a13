/*
 * Runs on the settings tab once the options sheet opened it: 9 asks for what is still missing.
 */
package app.ui

import com.example.exchangeautomation.MainActivity

class SettingsAction(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            9 -> activity.requestMissingPermissions()
        }
    }
}
