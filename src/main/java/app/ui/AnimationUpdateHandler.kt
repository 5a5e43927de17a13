/*
 * Routes each ValueAnimator frame to its target selected by kind: 0 drives a SlideMenuLayout's
 * slide offset. target is cast on every frame, so its type must match kind.
 */
package app.ui

import android.animation.ValueAnimator
import com.example.exchangeautomation.SlideMenuLayout

// Animator update listener; [kind] selects what [target] is and how each frame is applied.
class AnimationUpdateHandler(val kind: Int, val target: Any) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val target = this.target
        when (kind) {
            0 -> {
                val layout = target as SlideMenuLayout
                layout.setOpenProgress(animator.animatedValue as Float)
            }
        }
    }
}
