/*
 * Click handler that smooth-scrolls the controller's scroll view back to the top, then lets the
 * controller react.
 */
package app.ui;

import android.view.View;

public final class ScrollToTopClickListener implements View.OnClickListener {
    public final int variant;
    public final HistoryPillController controller;

    public ScrollToTopClickListener(HistoryPillController controller, int variant) {
        this.variant = variant;
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        // All three variant branches make the same two calls, so the variant passed in does not
        // change behaviour.
        switch (variant) {
            case 0:
                controller.getB().roundedChartScroll.smoothScrollTo(0, 0);
                // Runs as soon as the scroll starts, because smoothScrollTo returns before the
                // scroll finishes.
                controller.afterScrollToTop();
                return;
            case 1:
                controller.getB().roundedChartScroll.smoothScrollTo(0, 0);
                controller.afterScrollToTop();
                return;
            default:
                controller.getB().roundedChartScroll.smoothScrollTo(0, 0);
                controller.afterScrollToTop();
                return;
        }
    }
}
