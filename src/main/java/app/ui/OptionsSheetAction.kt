/*
 * Closes the options sheet; its rows call it before they act.
 */
package app.ui

import android.app.Dialog

class OptionsSheetAction(val sheet: Dialog) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
    }
}
