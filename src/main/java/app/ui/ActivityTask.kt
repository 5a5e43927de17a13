/*
 * Update-dot work on the main thread. Kind 0 shows the dot and the Update button for the release
 * that was found and starts the pulse; kind 2 is the pulse's second half, which fades the dot and
 * hands back to TaskRunnable kind 9 while the pulse goes on.
 */
package app.ui

import android.view.View
import app.license.TaskRunnable
import com.example.exchangeautomation.MainActivity

class ActivityTask(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        val dot = activity.binding.leadingIcon
        when (kind) {
            0 -> {
                val info = AppHelpers.latest ?: return
                dot.visibility = View.VISIBLE
                activity.binding.chartButton.visibility = View.VISIBLE
                val open = View.OnClickListener {
                    activity.isUpdateDotPulsing = false
                    activity.showUpdate(info)
                }
                dot.setOnClickListener(open)
                activity.binding.chartButton.setOnClickListener(open)
                if (!activity.isUpdateDotPulsing) {
                    activity.isUpdateDotPulsing = true
                    TaskRunnable(activity, 9, dot).run()
                }
            }
            2 -> if (activity.isUpdateDotPulsing) {
                dot.animate().alpha(0.35f).scaleX(0.7f).scaleY(0.7f).setDuration(750L)
                    .withEndAction(TaskRunnable(activity, 9, dot)).start()
            }
        }
    }
}
