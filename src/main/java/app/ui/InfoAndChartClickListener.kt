/*
 * Handles clicks for several widgets, with kind choosing the action: kind 0 builds an OK and
 * WhatsApp dialog on the main activity, kind 1 switches the chart period, and other kinds drill
 * into one day. Both chart branches change TransferChartBuilder's shared static period and
 * selectedDate before re-rendering into the given layout. The untyped fields are cast per kind, so
 * the constructor arguments must match the kind used.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import app.compat.AlertParams
import app.dialog.RoundedAlertDialogBuilder
import com.example.exchangeautomation.MainActivity
import java.io.Serializable
import java.util.Calendar

class InfoAndChartClickListener : View.OnClickListener {
    val kind: Int
    val owner: Any
    val value: Any
    val root: Any
    val extra: Any

    constructor(
        owner: Any,
        value: Any,
        root: Any,
        extra: Serializable,
        kind: Int,
    ) {
        this.kind = kind
        this.owner = owner
        this.value = value
        this.root = root
        this.extra = extra
    }

    /**
     * This constructor always sets kind 1, the period switch, and value holds the period id.
     */
    constructor(
        value: String,
        owner: TransferChartBuilder,
        root: LinearLayout,
        extra: ContinuationBase,
    ) {
        this.kind = 1
        this.owner = owner
        this.value = value
        this.root = root
        this.extra = extra
    }

    override fun onClick(view: View) {
        when (kind) {
            // Show an info dialog with a button to contact via WhatsApp
            0 -> {
                val activity = owner as MainActivity
                val title = value as String
                val body = root as String
                val name = extra as String
                val builder = RoundedAlertDialogBuilder(activity)
                val params = builder.params as AlertParams
                params.title = title
                params.message = body
                builder.setPositiveButton("OK", null)
                val listener = DialogActionListener(name, title, activity)
                params.neutralText = "WhatsApp us"
                params.neutralListener = listener
                builder.show()
            }
            // Switch the chart period and reset the selected date to now
            1 -> {
                val id = value as String
                val chartBuilder = owner as TransferChartBuilder
                val root = this.root as LinearLayout
                // Clicking the period already active does nothing, so the selected date is kept
                // and no re-render happens.
                if (TransferChartBuilder.period != id) {
                    TransferChartBuilder.period = id
                    TransferChartBuilder.selectedDate = Calendar.getInstance()
                    chartBuilder.render(root, extra as ContinuationBase)
                }
            }
            // Open the day view for the clicked record
            else -> {
                val d = owner as DayRecord
                val chartBuilder = value as TransferChartBuilder
                val root = this.root as LinearLayout
                TransferChartBuilder.period = "day"
                // The date is cloned, so later changes to selectedDate leave the record's own
                // Calendar unchanged.
                TransferChartBuilder.selectedDate = d.date.clone() as Calendar
                chartBuilder.render(root, extra as ContinuationBase)
            }
        }
    }
}
