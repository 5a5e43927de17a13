/*
 * A full-screen dialog with a title bar and an empty vertical root. Once shown, it hands the root
 * to onRootReady (TaskRunnable kind 10), which fills it.
 */
package app.ui

import android.app.Dialog
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.callbacks.Callback
import app.license.TaskRunnable
import com.example.exchangeautomation.MainActivity
import com.example.exchangeautomation.R

class LayoutScreen(val activity: MainActivity, val title: String, val onRootReady: Callback<LinearLayout>) :
    Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen) {
    /**
     * The root is created before init runs, so init can pad it and place it in the scroll view.
     */
    val root = LinearLayout(activity)

    init {
        val page = LinearLayout(activity)
        page.orientation = LinearLayout.VERTICAL
        page.setBackgroundColor(ContextCompat.getColor(activity, R.color.screen_bg))
        val heading = TextView(activity)
        heading.text = title
        heading.textSize = 22f
        heading.setTypeface(heading.typeface, Typeface.BOLD)
        heading.setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
        // The heading has 20 dp on three sides and 8 dp below, so the content sits close under it.
        heading.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(8))
        page.addView(heading)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(20))
        val scroll = ScrollView(activity)
        // A ScrollView takes one child, so root holds all the content.
        scroll.addView(root)
        // A height of 0 with weight 1 gives the scroll view all the space below the heading, so
        // the title stays fixed while the content scrolls.
        page.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(page)
    }

    override fun show() {
        super.show()
        // Posting to the main looper after super.show() runs the filling on a later pass of the UI
        // thread, once the dialog is up.
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 10, root))
    }
}
