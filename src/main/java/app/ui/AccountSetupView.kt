/*
 * Account setup, step one: the wallet's service code, its number and the bank account for
 * merchant payments. Next saves them through the setup Session (TaskRunnable kind 0) and asks for
 * the PIN in a PinDialog; the PIN finishes setup.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.license.Session
import app.license.TaskRunnable
import app.records.BankAccount
import com.example.exchangeautomation.MainActivity

/**
 * Lays out the three fields, a red error line and the Next button top to bottom; screen is the
 * LayoutScreen holding it, closed once the PIN is saved.
 */
class AccountSetupView(val activity: MainActivity, val screen: LayoutScreen) : LinearLayout(activity) {
    /**
     * Each field starts from the saved settings, so setup run again shows the values already
     * given.
     */
    val code = field("Service code, such as *220", InputType.TYPE_CLASS_PHONE, AppSettings.code(activity))
    val number = field("The wallet's phone number", InputType.TYPE_CLASS_PHONE, AppSettings.number(activity))
    val account = field("Bank (KAAFI) account number, for merchants", InputType.TYPE_CLASS_NUMBER, AppSettings.account(activity))
    val error = TextView(activity)

    init {
        orientation = VERTICAL
        addView(code)
        addView(number)
        addView(account)
        error.setTextColor(0xFFC62828.toInt())
        addView(error)
        val next = Button(activity)
        next.text = "Next: the PIN"
        next.setOnClickListener { next() }
        addView(next)
    }

    private fun field(hint: String, type: Int, value: String): EditText {
        val edit = EditText(activity)
        edit.hint = hint
        edit.inputType = type
        edit.setText(value)
        return edit
    }

    fun next() {
        val serviceCode = code.text.toString().trim()
        val wallet = number.text.toString().trim()
        // A star and two to four digits: "*220" passes, while "220" and "*22000" are refused.
        if (!serviceCode.matches(Regex("\\*[0-9]{2,4}"))) {
            error.text = "The service code is a star and 2 to 4 digits, such as *220."
            return
        }
        try {
            // checkNumber's exception message becomes the error line as it is.
            MainActivity.checkNumber(wallet)
        } catch (e: IllegalArgumentException) {
            error.text = e.message
            return
        }
        error.text = ""
        val session = Session(activity)
        // The save is posted to the main looper, so it runs only after next() has returned; the
        // bank account is trimmed but not checked.
        Handler(Looper.getMainLooper()).post(TaskRunnable(session, 0, BankAccount(serviceCode, wallet, account.text.toString().trim())))
        PinDialog(activity) { dialog, pin ->
            session.store.savePin(pin)
            dialog.dismiss()
            screen.dismiss()
            activity.showMessage("Account saved", false)
            activity.refreshStatus()
        }.show()
    }

    companion object {
        @JvmStatic
        fun show(activity: MainActivity) {
            // Step 2 marks setup as under way until the PIN or the dismiss listener sets it back
            // to 0.
            Session(activity).store.setStep(2)
            // lateinit lets the callback refer to screen, which is assigned only once
            // LayoutScreen's constructor returns.
            lateinit var screen: LayoutScreen
            screen = LayoutScreen(activity, "Account setup", app.callbacks.Callback { root ->
                val view = AccountSetupView(activity, screen)
                root.addView(view)
                view.post(TaskRunnable(view.code, 5, view))
            })
            // Closing the screen before the PIN is saved, with Back for instance, sets the step
            // from 2 back to 0.
            screen.setOnDismissListener {
                if (AppSettings.getStep(activity) != 0) Session(activity).store.setStep(0)
            }
            screen.show()
        }
    }
}
