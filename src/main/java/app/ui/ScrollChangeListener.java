/*
 * Forwards every scroll change of the observed view to HistoryPillController.updateOverlays; the scroll
 * offsets are ignored.
 */
package app.ui;

import android.view.View;

public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final HistoryPillController controller;

    public ScrollChangeListener(HistoryPillController controller) {
        this.controller = controller;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        controller.updateOverlays();
    }
}
