/*
 * Finishes a row's height animation: when the animator ends, the row goes back to wrap-content
 * height. For a row being shown, it then posts a RowAnimator with variant 1 to run next on the
 * row's message queue.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.example.exchangeautomation.MainActivity;

public final class HeightResetListener extends AnimatorListenerAdapter {
    public final ViewGroup.LayoutParams layoutParams;
    public final View row;
    public final boolean visible;
    public final MainActivity activity;
    public final int rowIndex;

    public HeightResetListener(ViewGroup.LayoutParams layoutParams, LinearLayout row, boolean visible,
            MainActivity activity, int rowIndex) {
        super();
        this.layoutParams = layoutParams;
        this.row = row;
        this.visible = visible;
        this.activity = activity;
        this.rowIndex = rowIndex;
    }

    @Override
    public final void onAnimationEnd(Animator a) {
        // WRAP_CONTENT
        layoutParams.height = -2;
        row.setLayoutParams(layoutParams);
        if (visible) {
            row.post(new RowAnimator(activity, (LinearLayout) row, rowIndex, 1));
        }
    }
}
