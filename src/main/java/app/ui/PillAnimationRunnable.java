/*
 * Delayed pill actions for HistoryPillController, chosen by variant. Variant 0 springs the pill back to
 * full scale over 120 ms, and 1 removes the pill from layout. Any other value hides the sticky
 * view, unless stickyVisible is set by the time it runs.
 */
package app.ui;

import android.view.View;

public final class PillAnimationRunnable implements Runnable {
    public final int variant;
    public final HistoryPillController controller;

    public PillAnimationRunnable(HistoryPillController controller, int variant) {
        this.variant = variant;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                controller.pill.animate().scaleX(1.0F).scaleY(1.0F).setDuration(120L).start();
                return;
            case 1:
                controller.pill.setVisibility(View.GONE);
                return;
            default:
                if (!controller.getStickyShown()) {
                    controller.sticky.setVisibility(View.GONE);
                }
                return;
        }
    }
}
