/*
 * What a RoundedAlertDialogBuilder shows: title, message and the neutral button, which callers set
 * directly before show().
 */
package app.compat

import android.content.DialogInterface

class AlertParams {
    var title: CharSequence? = null
    var message: CharSequence? = null
    var neutralText: CharSequence? = null
    var neutralListener: DialogInterface.OnClickListener? = null
    var positiveText: CharSequence? = null
    var positiveListener: DialogInterface.OnClickListener? = null
    var negativeText: CharSequence? = null
}
