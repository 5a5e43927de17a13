/*
 * Draws the transfer history as bars for one period: a day in hours, a week or a month in days.
 * The period and the selected date are shared, so the chart opens where it was left. The period
 * buttons switch the period (InfoAndChartClickListener kind 1), and a day's bar opens that day.
 */
package app.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.example.exchangeautomation.MainActivity
import com.example.exchangeautomation.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TransferChartBuilder(val activity: MainActivity) {

    fun render(root: LinearLayout, continuation: ContinuationBase) {
        root.removeAllViews()
        val periods = LinearLayout(activity)
        for ((id, name) in listOf("day" to "Day", "week" to "Week", "month" to "Month")) {
            val button = Button(activity)
            button.text = name
            button.isSelected = id == period
            button.alpha = if (id == period) 1f else 0.6f
            button.setOnClickListener(InfoAndChartClickListener(id, this, root, continuation))
            periods.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        root.addView(periods)

        val days = DailyHistory.load(activity).associateBy { it.day }
        val key = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val bars = ArrayList<Pair<String, Double>>()
        val records = ArrayList<DayRecord?>()
        val title: String
        if (period == "day") {
            val hourly = days[key.format(selectedDate.time)]?.hourly ?: DoubleArray(24)
            for (h in 0 until 24) {
                bars.add((if (h % 6 == 0) "${h}h" else "") to hourly[h])
                records.add(null)
            }
            title = SimpleDateFormat("EEE, MMM d", Locale.US).format(selectedDate.time)
        } else {
            val first = selectedDate.clone() as Calendar
            val count: Int
            if (period == "week") {
                first.add(Calendar.DATE, -6)
                count = 7
                title = "Week to " + SimpleDateFormat("MMM d", Locale.US).format(selectedDate.time)
            } else {
                first.set(Calendar.DAY_OF_MONTH, 1)
                count = first.getActualMaximum(Calendar.DAY_OF_MONTH)
                title = SimpleDateFormat("MMMM yyyy", Locale.US).format(selectedDate.time)
            }
            for (i in 0 until count) {
                val day = first.clone() as Calendar
                day.add(Calendar.DATE, i)
                val total = days[key.format(day.time)]?.total ?: 0.0
                val name = if (period == "week") SimpleDateFormat("EEE", Locale.US).format(day.time)
                else if (i % 5 == 0) day.get(Calendar.DAY_OF_MONTH).toString() else ""
                bars.add(name to total)
                records.add(DayRecord(day, total))
            }
        }

        val max = bars.maxOfOrNull { it.second }?.takeIf { it > 0.0 } ?: 1.0
        val height = activity.dp(120)
        val chart = LinearLayout(activity)
        chart.gravity = Gravity.BOTTOM
        val barColor = ContextCompat.getColor(activity, R.color.chart_bar)
        val muted = ContextCompat.getColor(activity, R.color.text_muted)
        bars.forEachIndexed { i, (name, value) ->
            val column = LinearLayout(activity)
            column.orientation = LinearLayout.VERTICAL
            column.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            val bar = View(activity)
            bar.background = MainActivity.roundedFill(activity, if (value > 0.0) barColor else MainActivity.withAlpha(barColor, 60), 3)
            column.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxOf(activity.dp(2), (height * value / max).toInt())))
            column.addView(MainActivity.label(activity, name, 10f, muted, false))
            records[i]?.let { column.setOnClickListener(InfoAndChartClickListener(it, this, root, continuation, 2)) }
            val params = LinearLayout.LayoutParams(0, height + activity.dp(16), 1f)
            params.marginStart = activity.dp(1)
            chart.addView(column, params)
        }
        root.addView(chart, activity.topMarginParams(12))
        val total = bars.sumOf { it.second }
        root.addView(MainActivity.label(activity, title + ": " + MainActivity.formatAmount(activity, total), 15f,
            ContextCompat.getColor(activity, R.color.text_primary), true), activity.topMarginParams(8))
        MainActivity.applyTypeface(root)
        root.setBackgroundColor(Color.TRANSPARENT)
        continuation.resume(title + " \u00b7 " + MainActivity.formatAmount(activity, total))
    }

    companion object {
        /** "day", "week" or "month". */
        @JvmStatic
        var period = "week"

        @JvmStatic
        var selectedDate: Calendar = Calendar.getInstance()
    }
}
