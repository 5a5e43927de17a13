/*
 * Forwards every scroll change of the observed view to PillController.updateOverlays; the scroll
 * offsets are ignored.
 */
package app.ui;

import android.view.View;

public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final PillController controller;

    public ScrollChangeListener(PillController controller) {
        this.controller = controller;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        controller.updateOverlays();
    }
}
