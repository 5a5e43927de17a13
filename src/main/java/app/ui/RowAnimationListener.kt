/*
 * Drives two kinds of animation from one update listener, chosen by kind: kind 0 copies each
 * animated Int into a layout params height, and any other kind feeds the animated Float into a
 * counter drawable's progress and redraws the TextView.
 */
package app.ui

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class RowAnimationListener(
    val target: Any,
    val view: View,
    val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        if (kind == 0) {
            // Expand or collapse the row by animating its height
            val v = animator.animatedValue as Int
            val lp = target as ViewGroup.LayoutParams
            lp.height = v
            // Reassigning layoutParams, not just changing height, makes the view request a new
            // layout.
            view.layoutParams = lp
        } else {
            // Advance the roll and redraw the text view showing it
            val roll = target as AnimatedCounterDrawable
            val view = this.view as TextView
            roll.progress = animator.animatedValue as Float
            view.invalidate()
        }
    }
}
