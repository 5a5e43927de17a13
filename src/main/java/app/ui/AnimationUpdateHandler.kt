/*
 * Routes each ValueAnimator frame to one of three targets selected by kind: 0 drives a
 * SlideMenuLayout's slide offset, 1 invalidates the parent of a ViewAnimation host's view, and any
 * other value sets a FadeInEffect view's alpha. target is cast on every frame, so its type must
 * match kind.
 */
package app.ui

import android.animation.ValueAnimator
import android.view.View
import app.anim.ViewAnimation
import app.compat.CompatWrapper
import app.transition.FadeInEffect
import com.example.exchangeautomation.SlideMenuLayout

// Animator update listener; [kind] selects what [target] is and how each frame is applied.
class AnimationUpdateHandler(val kind: Int, val target: Any) : ValueAnimator.AnimatorUpdateListener {

    /**
     * This constructor always uses kind 1, and its view argument is not stored.
     */
    constructor(animation: ViewAnimation, view: View) : this(1, animation)

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val target = this.target
        when (kind) {
            0 -> {
                val layout = target as SlideMenuLayout
                layout.setSlideOffset(animator.animatedValue as Float)
            }
            // Redraw the parent of the animated view each frame.
            1 -> (((target as ViewAnimation).host as CompatWrapper).view.parent as View).invalidate()
            else -> {
                val effect = target as FadeInEffect
                val value = animator.animatedValue as Float
                effect.view.alpha = value
            }
        }
    }
}
