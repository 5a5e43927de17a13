/*
 * Drives a TextView's centred glow from a running animator, redrawing the shadow with zero offset
 * in the given colour each frame.
 */
package app.ui

import android.animation.ValueAnimator
import android.graphics.Color
import android.widget.TextView

/**
 * Uses the animated value as the text's glow radius; values of 0.5 or less clear the glow.
 */
class ShadowAnimatorListener(
    private val textView: TextView,
    private val color: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // The cast expects a Float animator such as ValueAnimator.ofFloat; other value types throw
        // here.
        val radius = animator.animatedValue as Float
        if (radius > 0.5f) textView.setShadowLayer(radius, 0f, 0f, color)
        else textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
    }
}
