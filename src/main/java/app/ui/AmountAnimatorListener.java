/*
 * When the amount animation ends, renders the final total through MainActivity.renderAmount, so
 * the display settles on the exact value.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.example.exchangeautomation.MainActivity;

public final class AmountAnimatorListener extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public final double total;

    public AmountAnimatorListener(MainActivity activity, double total) {
        super();
        this.activity = activity;
        this.total = total;
    }

    @Override
    public final void onAnimationEnd(Animator a) {
        activity.renderAmount(total);
    }
}
