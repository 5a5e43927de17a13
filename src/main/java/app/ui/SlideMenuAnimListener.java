/*
 * Finishes a slide-menu animation by setting the layout's open progress to the target offset when
 * the animator ends.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.annotation.NonNull;

import com.example.exchangeautomation.SlideMenuLayout;

/** Applies the target offset when the animation ends, unless it was cancelled. */
public final class SlideMenuAnimListener extends AnimatorListenerAdapter {
    public final SlideMenuLayout layout;
    public final float targetOffset;
    /**
     * An Animator calls onAnimationEnd after a cancel as well, so this flag keeps a cancelled
     * animation from jumping to its target.
     */
    public boolean cancelled;

    public SlideMenuAnimListener(@NonNull SlideMenuLayout layout, float offset) {
        this.layout = layout;
        this.targetOffset = offset;
    }

    @Override public void onAnimationCancel(@NonNull Animator animation) {
        this.cancelled = true;
    }

    @Override public void onAnimationEnd(@NonNull Animator animation) {
        if (cancelled) return;
        this.layout.setOpenProgress(targetOffset);
    }
}
