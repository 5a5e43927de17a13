/*
 * Cleans up after the amount's rolling-text animation. It removes the counter overlay from the
 * TextView, restores the text colours and clears MainActivity's amountAnimating flag. It then
 * renders the latest amount.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.widget.TextView;

import com.example.exchangeautomation.MainActivity;

public final class TextFadeListener extends AnimatorListenerAdapter {
    /**
     * Guard for the one-time cleanup; Android calls onAnimationEnd after onAnimationCancel, so
     * both paths reach it.
     */
    public boolean finished;
    public final TextView textView;
    public final AnimatedCounterDrawable counterDrawable;
    public final ColorStateList originalColors;
    public final MainActivity activity;
    public final double total;

    public TextFadeListener(TextView textView, AnimatedCounterDrawable counterDrawable, ColorStateList originalColors,
            MainActivity activity, double total) {
        super();
        this.textView = textView;
        this.counterDrawable = counterDrawable;
        this.originalColors = originalColors;
        this.activity = activity;
        this.total = total;
    }

    @Override
    public final void onAnimationCancel(Animator a) {
        onAnimationEnd(a);
    }

    @Override
    public final void onAnimationEnd(Animator a) {
        // Runs once, whether ended or cancelled.
        if (finished) {
            return;
        }
        finished = true;
        textView.getOverlay().remove(counterDrawable);
        textView.setTextColor(originalColors);
        // Cleared before rendering, so renderAmount sees no animation in progress.
        activity.amountAnimating = false;
        // An amount that arrived during the animation wins over total; when pendingAmount is null,
        // total is shown.
        Double pending = activity.pendingAmount;
        activity.renderAmount(pending != null ? pending.doubleValue() : total);
    }
}
