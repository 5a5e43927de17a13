/*
 * On every frame, grows the ring's radius linearly from startRadius to endRadius, recentres its
 * bounds on the given point, fades its alpha from 230 toward 0, and then invalidates row so the
 * change is redrawn.
 */
package app.ui

import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout

// Grows the ring from startRadius to endRadius around (centerX, centerY) while fading it out.
class RingAnimationListener(
    val startRadius: Int,
    val endRadius: Int,
    val ring: GradientDrawable,
    val centerX: Int,
    val centerY: Int,
    row: LinearLayout
) : ValueAnimator.AnimatorUpdateListener {
    val row: View = row
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val progress = (animator.animatedValue as Float)
        val r = (startRadius + (endRadius - startRadius) * progress).toInt()
        ring.setBounds(centerX - r, centerY - r, centerX + r, centerY + r)
        // Worked example: with radii 10 to 50 at progress 0.5, r is 30 and alpha is 115.
        ring.alpha = ((1f - progress) * 230).toInt()
        row.invalidate()
    }
}
