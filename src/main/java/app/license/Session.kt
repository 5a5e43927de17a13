/*
 * One run of account setup. Its store writes what each step collected and the step that follows,
 * which AppSettings.getStep reads (0 once setup has finished).
 */
package app.license

import android.content.Context
import app.records.BankAccount
import app.ui.AppLog
import app.ui.AppSettings

class Session(context: Context) {
    val store = Store(context.applicationContext)

    class Store(private val context: Context) {
        fun save(account: BankAccount, nextStep: Int) {
            AppSettings.prefs(context).edit()
                .putString("service_code", account.serviceCode)
                .putString("wallet_number", account.walletNumber)
                .putString("bank_account", account.bankAccount)
                .putInt("setup_step", nextStep)
                .apply()
            AppLog.log("SETUP", "account details saved for " + account.walletNumber)
        }

        fun savePin(pin: String) {
            AppSettings.prefs(context).edit().putString("wallet_pin", pin).putInt("setup_step", 0).apply()
            AppLog.log("SETUP", "PIN saved, setup finished")
        }

        fun setStep(step: Int) {
            AppSettings.prefs(context).edit().putInt("setup_step", step).apply()
        }
    }
}
