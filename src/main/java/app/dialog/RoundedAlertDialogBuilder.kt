/*
 * Builds the app's alert dialogs, rounded in the Material 3 style. Callers fill params, add the
 * positive and negative buttons and call show(); a button without a listener just closes the
 * dialog.
 */
package app.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.compat.AlertParams
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class RoundedAlertDialogBuilder(val context: Context) {
    val params: Any = AlertParams()

    fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) {
        (params as AlertParams).positiveText = text
        params.positiveListener = listener
    }

    fun setNegativeButton(text: CharSequence) {
        (params as AlertParams).negativeText = text
    }

    fun show(): AlertDialog {
        val p = params as AlertParams
        val builder = MaterialAlertDialogBuilder(context).setTitle(p.title).setMessage(p.message)
        p.positiveText?.let { builder.setPositiveButton(it, p.positiveListener) }
        p.negativeText?.let { builder.setNegativeButton(it, null) }
        p.neutralText?.let { builder.setNeutralButton(it, p.neutralListener) }
        return builder.show()
    }
}
