/*
 * Asks for the wallet PIN twice; when both match and have 4 to 6 digits, onComplete gets it
 * (TaskRunnable kind 11).
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.license.TaskRunnable
import com.example.exchangeautomation.MainActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class PinDialog(val activity: MainActivity, val onComplete: (PinDialog, String) -> Unit) {
    /**
     * Both fields are built at construction, so they exist before show() and keep their text for
     * as long as this object lives.
     */
    val pin = field("PIN")
    val again = field("PIN again")
    private var dialog: AlertDialog? = null

    private fun field(hint: String): EditText {
        val edit = EditText(activity)
        edit.hint = hint
        // Number-password input brings up the digit keyboard and hides the typed digits.
        edit.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        return edit
    }

    fun show() {
        val form = LinearLayout(activity)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0)
        form.addView(pin)
        form.addView(again)
        val shown = MaterialAlertDialogBuilder(activity)
            .setTitle("Wallet PIN")
            .setMessage("Arnab types it when Telesom asks. It stays on this phone.")
            .setView(form)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .show()
        dialog = shown
        // The button's listener is replaced after show(), because getButton has no button before
        // then; this also keeps the dialog open when the input is wrong.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val value = pin.text.toString()
            when {
                // Only the first field is checked for format: "123" or "12a4" gets this error.
                !value.matches(Regex("[0-9]{4,6}")) -> pin.error = "4 to 6 digits"
                // The second field is checked only by equality: 1234 against 1243 marks the repeat
                // field.
                value != again.text.toString() -> again.error = "The two PINs differ"
                else -> Handler(Looper.getMainLooper()).post(TaskRunnable(this, 11, value))
            }
        }
    }

    fun dismiss() {
        // Before show() the dialog is null, so this does nothing.
        dialog?.dismiss()
    }
}
