/*
 * After each global layout, hides the controller's overlays when the scroll view is not shown on
 * screen; otherwise repositions them through updateOverlays.
 */
package app.ui;

import android.view.ViewTreeObserver;

public final class VisibilityLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final HistoryPillController controller;

    public VisibilityLayoutListener(HistoryPillController controller) {
        this.controller = controller;
    }

    @Override
    public final void onGlobalLayout() {
        if (!controller.getB().roundedChartScroll.isShown()) {
            controller.hideOverlays();
        } else {
            controller.updateOverlays();
        }
    }
}
