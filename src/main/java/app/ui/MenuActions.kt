/*
 * What the options sheet's setup row starts: 18 changes the account details, 19 walks through the
 * guided setup from its start.
 */
package app.ui

import com.example.exchangeautomation.MainActivity

class MenuActions(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            18 -> activity.openSettingsScreen()
            else -> activity.showOnboarding(true)
        }
    }
}
