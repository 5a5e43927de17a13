/*
 * Dispatches MainActivity button clicks by a fixed action code and builds the today-summary bottom
 * sheet. onClick switches on action: most codes forward to one activity method, and a few open
 * system intents, the permission launcher, or confirmation dialogs whose Clear button hands a
 * second code to DialogActionListener. Code 13 calls showTodaySummary. That method keeps only
 * today's successful ActivityLog entries, then derives a total, a comparison with yesterday's
 * hourly history and an hour-by-hour bar chart, and shows them in a scrollable
 * BottomSheetDialog. The handler keeps no state beyond its two constructor values; everything else
 * is read from the activity, its preferences and the logs.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.compat.AlertParams
import androidx.core.content.ContextCompat
import app.dialog.RoundedAlertDialogBuilder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.example.exchangeautomation.MainActivity
import com.example.exchangeautomation.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Click listener shared by MainActivity's buttons; [action] selects what a click does.
class ClickHandler(
    val activity: MainActivity,
    val action: Int
) : View.OnClickListener {
    /**
     * Codes with no branch, negatives included, fall to the else and close the drawer; codes 0 and
     * 6, 5 and 10, and 11 and 19 each do the same thing.
     */
    override fun onClick(v: View) {
        when (action) {
            0 -> activity.openSettingsScreen()
            1 -> activity.showOnboarding(true)
            2 -> {
                // Both branches select the schedule tab; comingSoonPending is set only when
                // showComingSoon returns true, and it is set before the selection changes.
                if (activity.showComingSoon()) {
                    activity.comingSoonPending = true
                    activity.binding.bottomNavigation.selectedItemId = R.id.nav_schedule
                } else {
                    activity.binding.bottomNavigation.selectedItemId = R.id.nav_schedule
                }
            }
            3 -> {
                // The reset comes before the refresh so the dashboard redraws from the cleared
                // session.
                SessionStore.reset(activity)
                activity.refreshDashboard()
            }
            4 -> activity.setAutomationEnabled(true)
            5 -> activity.openPayeeEditor(null)
            6 -> activity.openSettingsScreen()
            // ACTION_DIAL only opens the dialer with the number filled in and places no call.
            7 -> activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15555550123")))
            8 -> {
                // Toggles the advanced-settings card and the arrow on its header.
                val opening = activity.binding.advancedSettings.visibility != View.VISIBLE
                activity.binding.advancedSettings.visibility = if (opening) View.VISIBLE else View.GONE
                activity.binding.advancedSettingsToggle.text = if (opening) "Advanced settings  \u25be" else "Advanced settings  \u25b8"
            }
            9 -> {
                // startActivity throws when no installed app can handle the link; the catch shows
                // a message instead of letting the click crash the activity.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/15555550123")))
                } catch (e: Exception) {
                    activity.showMessage("WhatsApp isn't installed on this phone.", false)
                }
            }
            10 -> activity.openPayeeEditor(null)
            11 -> activity.openDrawer()
            12 -> {
                val builder = RoundedAlertDialogBuilder(activity)
                val params = builder.params as AlertParams
                params.title = "Clear activities?"
                params.message = "This removes all logged entries from this device. This can't be undone."
                // Cancel has no listener, so only Clear reaches DialogActionListener, with code 1.
                builder.setPositiveButton("Clear", DialogActionListener(activity, 1))
                builder.setNegativeButton("Cancel")
                builder.show()
            }
            13 -> showTodaySummary()
            14 -> {
                val builder = RoundedAlertDialogBuilder(activity)
                val params = builder.params as AlertParams
                params.title = "Clear reports?"
                params.message = "This removes all operational events from this device. This can't be undone."
                // Same dialog shape as the activities prompt, but Clear passes code 4 to
                // DialogActionListener.
                builder.setPositiveButton("Clear", DialogActionListener(activity, 4))
                builder.setNegativeButton("Cancel")
                builder.show()
            }
            15 -> {
                // The result arrives through the callback registered with permissionLauncher in
                // the activity, not here.
                val permissions = activity.requiredPermissions()
                activity.permissionLauncher.launch(permissions)
            }
            // This only opens the system accessibility list; the user has to switch the service on
            // there.
            16 -> activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            17 -> activity.showHelp()
            18 -> activity.closeDrawer()
            19 -> activity.openDrawer()
            20 -> activity.setAutomationEnabled(false)
            21 -> {
                // phone — dial the operator
                val caller = "+15555550123"
                if ("+15555550123" == "REPLACE_ME" || caller.isBlank()) {
                    activity.showMessage("No phone number set up yet — contact the app operator.", true)
                } else {
                    activity.startActivity(android.content.Intent(android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:$caller")))
                }
            }
            22 -> {
                // whatsapp — bring up WhatsApp directly in a chat with the operator
                val waNumber = "15555550123"
                if ("15555550123" == "REPLACE_ME" || waNumber.isBlank()) {
                    activity.showMessage("No WhatsApp number set up yet — contact the app operator.", true)
                } else {
                    // Same guard as the earlier chat link: a missing handler app becomes a message
                    // rather than an exception.
                    try {
                        activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://wa.me/$waNumber")))
                    } catch (e: Exception) {
                        activity.showMessage("Couldn't open WhatsApp.", false)
                    }
                }
            }
            else -> activity.closeDrawer()
        }
    }

    // Bottom sheet with today's collected total, comparison to yesterday and an hourly chart.
    private fun showTodaySummary() {
        val sheet = BottomSheetDialog(activity)
        val textColor = ContextCompat.getColor(activity, R.color.text_primary)
        val mutedColor = ContextCompat.getColor(activity, R.color.text_muted)
        val upColor = ContextCompat.getColor(activity, R.color.up_green)
        val downColor = ContextCompat.getColor(activity, R.color.down_red)
        val barColor = ContextCompat.getColor(activity, R.color.chart_bar)
        // Only successful entries at or after the start of today count, so the total, count, tiles
        // and chart all describe the same set.
        val since = activity.todayStartMillis()
        val transfers = ActivityLog.load(activity).filter { it.status == "success" && it.time >= since }
        val total = transfers.sumOf { MainActivity.amountOf(it) }

        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(24))
        // The drag handle is a 40x4 dp pill in the text colour at alpha 51 of 255, about 20%.
        val handle = View(activity)
        handle.background = MainActivity.roundedFill(activity, MainActivity.withAlpha(textColor, 51), 2)
        val handleParams = LinearLayout.LayoutParams(activity.dp(40), activity.dp(4))
        handleParams.gravity = Gravity.CENTER_HORIZONTAL
        handleParams.bottomMargin = activity.dp(16)
        root.addView(handle, handleParams)

        val header = LinearLayout(activity)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.BOTTOM
        val left = LinearLayout(activity)
        left.orientation = LinearLayout.VERTICAL
        left.addView(MainActivity.label(activity, "Collected today", 13f, mutedColor, false))
        val totalView = MainActivity.label(activity, MainActivity.formatAmount(activity, total), 30f, textColor, true)
        totalView.setPadding(0, activity.dp(2), 0, 0)
        left.addView(totalView)
        // Zero width with weight 1 lets the left column take all the spare width, which pushes the
        // count block to the end edge.
        header.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val right = LinearLayout(activity)
        right.orientation = LinearLayout.VERTICAL
        right.gravity = Gravity.END
        right.setPadding(0, 0, 0, activity.dp(4))
        val countView = MainActivity.label(activity, transfers.size.toString(), 18f, textColor, true)
        countView.gravity = Gravity.END
        right.addView(countView)
        // The caption is pluralised from the count: 1 gives "transfer since …", while 0 or 2 give
        // "transfers since …".
        right.addView(
            MainActivity.label(
                activity,
                "transfer" + (if (transfers.size == 1) "" else "s") + " since " + MainActivity.formatClock(since),
                12f, mutedColor, false
            )
        )
        header.addView(right)
        root.addView(header)

        // With no transfers the sheet shows only the header and a short notice; every tile, the
        // chart and the busiest row need at least one entry.
        if (transfers.isNotEmpty()) {
            val prefs = activity.applicationContext.getSharedPreferences("customers_today", Context.MODE_PRIVATE)
            // The stored set counts only when its day string equals today's yyyy-MM-dd date; a set
            // from an earlier day gives 0, which the tile shows as a dash.
            val customers = if (prefs.getString("day", "") == SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())) {
                prefs.getStringSet("seen", emptySet())!!.size
            } else {
                0
            }

            val now = Calendar.getInstance()
            val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val yesterday = now.clone() as Calendar
            yesterday.add(Calendar.DATE, -1)
            val yesterdayKey = dayFormat.format(yesterday.time)
            // A null result means no history record for yesterday, and the comparison tile then
            // shows a dash.
            val yesterdayHourly = DailyHistory.load(activity).firstOrNull { it.day == yesterdayKey }?.hourly
            // Yesterday's takings up to the same minute of the day.
            val yesterdayByNow: Double? = if (yesterdayHourly != null) {
                val currentHour = now.get(Calendar.HOUR_OF_DAY)
                val fullHours = (0 until currentHour).sumOf { yesterdayHourly[it] }
                // At 14:30 this sums yesterday's hours 0–13 and adds half of hour 14 (30/60),
                // giving yesterday's takings up to the same minute.
                yesterdayHourly[currentHour] * now.get(Calendar.MINUTE) / 60.0 + fullHours
            } else {
                null
            }

            // Anything below 0.01 counts as no figure, which keeps the division below away from
            // zero.
            val compareTile = if (yesterdayByNow != null && yesterdayByNow >= 0.01) {
                // Worked example: with a total of 150 and yesterday by now at 120, (30/120)*100
                // rounds to 25, shown as "▲ 25%". A change of exactly 0 also gets the up arrow and
                // the up colour.
                val change = Math.round((total - yesterdayByNow) / yesterdayByNow * 100).toInt()
                MainActivity.statTile(
                    activity, mutedColor, "vs yesterday",
                    (if (change >= 0) "\u25b2 " else "\u25bc ") + Math.abs(change) + "%",
                    "yesterday by now: " + MainActivity.formatAmount(activity, yesterdayByNow),
                    if (change < 0) downColor else upColor
                )
            } else {
                MainActivity.statTile(activity, mutedColor, "vs yesterday", "\u2014", "no figure for yesterday", textColor)
            }
            MainActivity.addTileRow(
                root, activity,
                MainActivity.statTile(
                    activity, mutedColor, "Customers served",
                    if (customers > 0) customers.toString() else "\u2014",
                    if (customers > 0) "different people today" else "counted from Telesom's SMS",
                    textColor
                ),
                compareTile, 18
            )

            // The !! cannot fail because this branch runs only on a non-empty list; on ties
            // maxByOrNull keeps the first entry.
            val biggest = transfers.maxByOrNull { MainActivity.amountOf(it) }!!
            val channel = MainActivity.channelName(biggest.source)
            // The order of the checks decides the label: a channel name containing both "bank" and
            // "SMS" reads as bank, and any name matching none of the checks is shown as "balance
            // check".
            val via = if (channel.contains("bank", true)) {
                channel.lowercase(Locale.ROOT)
            } else if (channel.startsWith("Web", true)) {
                "web"
            } else if (channel.contains("SMS", true)) {
                "SMS"
            } else {
                "balance check"
            }
            MainActivity.addTileRow(
                root, activity,
                MainActivity.statTile(
                    activity, mutedColor, "Biggest",
                    MainActivity.formatAmount(activity, MainActivity.amountOf(biggest)),
                    activity.timeFormat.format(Date(biggest.time)) + " \u00b7 " + via,
                    textColor
                ),
                MainActivity.statTile(
                    activity, mutedColor, "Average sweep",
                    MainActivity.formatAmount(activity, total / transfers.size),
                    "per transfer", textColor
                ),
                8
            )

            // Each amount is bucketed by its local hour of day; all entries are from today, so
            // hours 0–23 index the array directly.
            val byHour = DoubleArray(24)
            val cal = Calendar.getInstance()
            for (entry in transfers) {
                cal.timeInMillis = entry.time
                val entryHour = cal.get(Calendar.HOUR_OF_DAY)
                byHour[entryHour] += MainActivity.amountOf(entry)
            }
            val hour = now.get(Calendar.HOUR_OF_DAY)
            // Only hours up to the current one are searched, and ties go to the earliest hour. The
            // 0.01 floor on scaleMax keeps the height division finite when every amount is zero.
            val busiest = (0..hour).maxByOrNull { byHour[it] } ?: 0
            val scaleMax = byHour[busiest].coerceAtLeast(0.01)

            val caption = MainActivity.label(activity, "Money in, each hour", 13f, mutedColor, false)
            caption.setPadding(0, activity.dp(20), 0, activity.dp(8))
            root.addView(caption)
            val chartHeight = activity.dp(96)
            val chart = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
            }
            for (h in 0..hour) {
                val column = LinearLayout(activity)
                column.gravity = Gravity.BOTTOM
                val bar = View(activity)
                val color = if (h == busiest) barColor else MainActivity.withAlpha(barColor, 102)
                bar.background = MainActivity.roundedFill(activity, color, 3)
                // Bar height is proportional to the busiest hour: an hour holding half the maximum
                // gets half of chartHeight. The 2 dp minimum leaves a visible stub for empty
                // hours.
                column.addView(
                    bar,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.max(activity.dp(2), (chartHeight * byHour[h] / scaleMax).toInt())
                    )
                )
                val columnParams = LinearLayout.LayoutParams(0, chartHeight, 1f)
                // The gap goes only between columns, not before the first one.
                if (h > 0) {
                    columnParams.marginStart = activity.dp(2)
                }
                chart.addView(column, columnParams)
            }
            root.addView(chart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, chartHeight))

            // Hour labels every third column.
            val axis = LinearLayout(activity)
            axis.orientation = LinearLayout.HORIZONTAL
            axis.clipChildren = false
            for (h in 0..hour) {
                val tick = TextView(activity)
                // Only hours divisible by 3 get a label: 0 gives "12a", 9 gives "9a", 12 gives
                // "12p" and 15 gives "3p"; all other ticks are blank.
                tick.text = if (h == hour && hour % 3 != 0 || h % 3 != 0) {
                    ""
                } else if (h == 0) {
                    "12a"
                } else if (h < 12) {
                    "${h}a"
                } else if (h == 12) {
                    "12p"
                } else {
                    "${h - 12}p"
                }
                tick.textSize = 10f
                tick.setTextColor(mutedColor)
                tick.maxLines = 1
                // Single-line horizontal scrolling stops a label from wrapping inside its narrow
                // cell, and clipChildren false on the axis lets the text draw past the cell edge.
                tick.setHorizontallyScrolling(true)
                val tickParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // The ticks use the same weights and start margins as the chart columns, so each
                // label lines up under its bar.
                if (h > 0) {
                    tickParams.marginStart = activity.dp(2)
                }
                axis.addView(tick, tickParams)
            }
            root.addView(axis, activity.topMarginParams(4))

            val hourFormat = SimpleDateFormat("h a", Locale.US)
            val from = now.clone() as Calendar
            // The range starts at the busiest hour on the hour, today, and ends one hour later.
            from.set(Calendar.HOUR_OF_DAY, busiest)
            from.set(Calendar.MINUTE, 0)
            val to = from.clone() as Calendar
            to.add(Calendar.HOUR_OF_DAY, 1)
            var fromText = hourFormat.format(from.time)
            val toText = hourFormat.format(to.time)
            // Drop the AM/PM suffix from the start when both ends share it.
            if (fromText.takeLast(2) == toText.takeLast(2)) {
                fromText = fromText.dropLast(3)
            }
            val range = fromText + " \u2013 " + toText
            // This reuses cal from the bucketing loop and counts how many transfers fell in the
            // busiest hour.
            val countInBusiest = transfers.count {
                cal.timeInMillis = it.time
                cal.get(Calendar.HOUR_OF_DAY) == busiest
            }
            val busiestRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            busiestRow.setPadding(0, activity.dp(16), 0, 0)
            busiestRow.addView(
                MainActivity.label(activity, "Busiest hour", 14f, mutedColor, false),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            busiestRow.addView(
                MainActivity.label(
                    activity,
                    range + " \u00b7 " + countInBusiest + " \u00b7 " + MainActivity.formatAmount(activity, byHour[busiest]),
                    14f, textColor, true
                )
            )
            root.addView(busiestRow)
        } else {
            val empty = MainActivity.label(activity, "No transfers yet today.", 15f, mutedColor, false)
            empty.setPadding(0, activity.dp(18), 0, activity.dp(8))
            root.addView(empty)
        }
        // The typeface is applied once, after every label has been added, so it covers the
        // finished tree.
        MainActivity.applyTypeface(root)
        // Wrapping the content in a ScrollView lets the sheet scroll when it is taller than the
        // screen.
        val scroll = ScrollView(activity)
        scroll.addView(root)
        sheet.setContentView(scroll)
        sheet.window?.setDimAmount(0.7f)
        sheet.show()
        // The lookup runs after show(), once the sheet's own views are in place; if it returns
        // null, nothing is tinted.
        sheet.findViewById<View>(R.id.design_bottom_sheet)?.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.sheet_bg))
    }
}
