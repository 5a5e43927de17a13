/*
 * Manages two overlays on the scrolling history view: a sticky header that fades in once the
 * today-total card has scrolled out of view, and a pill marking unseen transactions.
 * updateOverlays is the per-scroll entry point; it toggles the header, repositions the pill
 * through updatePillMargin and fades the pill out through hidePill once the list is no longer
 * scrolled past. The seen set is seeded once from a stored newest timestamp and then read by
 * filterUnseen. The lateinit views must be assigned before the hide methods run.
 */
package app.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.databinding.MainLayoutBinding
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.HashSet
import java.util.Locale

/**
 * Owns the floating UI over the history list:
 *  - the sticky header, shown once the today-total card has scrolled away
 *  - the small pill for transactions not seen yet
 */
class HistoryPillController(
    val ctx: Context,
    val b: MainLayoutBinding,
    val typeface: Typeface?,
    val callback: (Any?) -> Unit,
) {
    var lastTotal = 0.0
    lateinit var sticky: LinearLayout // shown only while the today-total card is scrolled away
    lateinit var stickyLabel: TextView
    lateinit var stickyValue: TextView
    lateinit var stickyDivider: View
    lateinit var stickyRow: LinearLayout
    lateinit var pill: TextView
    /**
     * Distance the scroll view moves down by when hidePill dismisses the pill; reset to zero
     * whenever the pill hides.
     */
    var pillOffset = 0
    var pillProgress = 0.0
    /**
     * Target state of the header, set before its fade finishes, so it can differ from
     * sticky.visibility during the 120ms fade-out.
     */
    var stickyShown = false
    var seenLoaded = false // have we loaded/seeded the seen set yet
    var historyDirty = false
    /**
     * Locale.US symbols fix comma grouping and dot decimals whatever the device locale, so 1234.5
     * formats as 1,234.50.
     */
    val moneyFormat = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))
    val seenKeys = HashSet<String>() // keys of transactions already seen
    val hiddenKeys = HashSet<String>()

    /**
     * Truncates toward zero: at density 2.75, dp(8) is 22.
     */
    fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    fun loadSeen(items: ArrayList<HistoryItem>) {
        // Seeding happens on the first call only, so items that arrive later are never added here.
        if (seenLoaded) return
        seenLoaded = true
        // A missing value reads as 0, so on first launch every item with a positive time is
        // unseen.
        val newest = ctx.getSharedPreferences("home_seen", Context.MODE_PRIVATE).getLong("newest", 0L)
        // everything up to the newest one already seen counts as seen — only later ones are new
        for (item in items) {
            if (item.time <= newest) seenKeys.add(itemKey(item))
        }
    }

    fun hideOverlays() {
        // Checks visibility as well as the flag because a fade-out may still be running with
        // stickyShown already false; cancel drops its pending end action.
        if (stickyShown || sticky.visibility == View.VISIBLE) {
            stickyShown = false
            sticky.animate().cancel()
            sticky.visibility = View.GONE
        }
        if (pill.visibility == View.VISIBLE) {
            pill.animate().cancel()
            pill.visibility = View.GONE
            pillOffset = 0
            pillProgress = 0.0
        }
    }

    fun hidePill() {
        if (pill.visibility != View.VISIBLE) return
        // Captured before the reset so the delayed scroll still uses it.
        val offset = pillOffset
        pillOffset = 0
        pillProgress = 0.0
        pill.animate().alpha(0f).setDuration(150)
            .withEndAction { pill.visibility = View.GONE }
            .start()
        // The 250ms delay lets the 150ms fade finish before scrolling; a zero offset skips the
        // scroll.
        if (offset > 0) b.roundedChartScroll.postDelayed(
            { b.roundedChartScroll.smoothScrollBy(0, offset) },
            250
        )
    }

    // shows the sticky header once the today-total card has scrolled away, and drops the pill when it no longer applies
    fun updateOverlays() {
        // May be called before the overlay views are built and then does nothing.
        if (!this::sticky.isInitialized) return
        // isShown is false when the scroll view or any ancestor is hidden, so both overlays go at
        // once.
        if (!b.roundedChartScroll.isShown) { hideOverlays(); return }

        val card = b.cardTodayTotal
        val show = if (card.visibility == View.VISIBLE && card.height > 0) {
            val scrollY = b.roundedChartScroll.scrollY
            val rect = Rect()
            card.getDrawingRect(rect)
            val top = try {
                // Maps the card's rect into the scroll view's coordinates; if that throws, top
                // falls back to 0.
                b.roundedChartScroll.offsetDescendantRectToMyCoords(card, rect)
                rect.top
            } catch (_: Exception) { 0 }
            // Card top 40px, height 300px and 8dp = 24px at density 3 give a threshold of 316, so
            // scrollY 317 shows the header.
            scrollY > card.height + top - dp(8)
        } else false

        if (show != stickyShown) {
            stickyShown = show
            sticky.animate().cancel()
            if (show) {
                // Alpha is zeroed before the view becomes visible so the fade starts from
                // transparent.
                sticky.alpha = 0f; sticky.visibility = View.VISIBLE
                sticky.animate().alpha(1f).setDuration(150).start()
            } else {
                sticky.animate().alpha(0f).setDuration(120)
                    .withEndAction { sticky.visibility = View.GONE }
                    .start()
            }
            // sticky header arriving/leaving shifts where the pill should rest; move it with it
            updatePillMargin()
        }

        // Checked on every call, not only on header changes, so scrolling back above the history
        // list dismisses the pill.
        if (pill.visibility == View.VISIBLE && !isHistoryScrolledPast()) hidePill()
    }

    // pill rides about 14dp below whatever's parked at the top so it doesn't overlap it
    fun updatePillMargin() {
        val params = pill.layoutParams as FrameLayout.LayoutParams
        // At least 60dp covers a header not measured yet; at density 2, hidden gives 28px, and
        // shown with height 100 gives 28 + 120 = 148px.
        params.topMargin = dp(14) + if (stickyShown) maxOf(sticky.height, dp(60)) else 0
        // Reassigning layoutParams requests the new layout.
        pill.layoutParams = params
    }

    /**
     * True while the view has scrolled more than 24dp past the top of the
     * history list (counting the sticky header when it is shown).
     */
    fun isHistoryScrolledPast(): Boolean {
        if (!this::sticky.isInitialized) return false
        val scroll = b.roundedChartScroll
        if (scroll.visibility != View.VISIBLE) return false
        val container = b.historyPanel
        if (container.height == 0) return false // not measured yet
        // Adding the header height measures from the header's bottom edge rather than the scroll
        // view's top.
        val position = scroll.scrollY + if (stickyShown && sticky.height > 0) sticky.height else 0
        val rect = Rect()
        container.getDrawingRect(rect)
        val top = try {
            scroll.offsetDescendantRectToMyCoords(container, rect)
            rect.top
        } catch (_: Exception) { 0 }
        // List top 500px, header 150px, dp(24) = 72 at density 3: threshold 572, so scrollY 422
        // gives false and 423 gives true.
        return position > dp(24) + top
    }

    /**
     * After the pill's scroll to the top: everything in the history now counts as seen, the
     * newest time is kept in "home_seen", and the pill goes.
     */
    fun afterScrollToTop() {
        val items = ArrayList<HistoryItem>()
        val newest = ActivityLog.load(ctx).filter { it.status == "success" }.map { HistoryItem.of(it) }
        items.addAll(newest)
        for (item in items) seenKeys.add(itemKey(item))
        val time = items.maxOfOrNull { it.time } ?: return
        ctx.getSharedPreferences("home_seen", Context.MODE_PRIVATE).edit().putLong("newest", time).apply()
        hidePill()
    }

    /** Transactions you haven't seen yet, in response order. */
    fun filterUnseen(items: ArrayList<HistoryItem>): ArrayList<HistoryItem> {
        loadSeen(items)
        val unseen = ArrayList<HistoryItem>()
        // Keeps input order; an empty list gives an empty result.
        for (item in items) if (itemKey(item) !in seenKeys) unseen.add(item)
        return unseen
    }

    companion object {
        /** Stable identity of a transaction for seen/new comparison. */
        fun itemKey(item: HistoryItem): String =
            item.tix ?: "${item.time}|${item.amount}"
    }
}
