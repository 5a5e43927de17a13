/*
 * A Runnable that calls MainActivity.animateRow for one row and its index, with the third argument
 * fixed by mode.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.example.exchangeautomation.MainActivity;

public final class RowAnimator implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final View row;
    public final int rowIndex;

    /**
     * Unlike the other listeners here, mode comes from the caller, and only 0 selects the 350L
     * call.
     */
    public RowAnimator(MainActivity activity, LinearLayout row, int rowIndex, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.row = row;
        this.rowIndex = rowIndex;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
        // The cast cannot fail, because the constructor accepts only a LinearLayout.
        activity.animateRow((LinearLayout) row, rowIndex, 350L);
        break;
        }
        // Every mode other than 0, negative ones included, ends here with 0L.
        default: {
        activity.animateRow((LinearLayout) row, rowIndex, 0L);
        }
    }
}
}
