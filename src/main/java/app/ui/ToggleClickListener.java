/*
 * Click handler for a switch row: it runs a toggle action, then asks a second action for the
 * resulting SwitchState and shows it. The second step runs even if the toggle throws, so the UI
 * shows whatever state actually holds.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.common.SnackbarQueue;
import app.functions.Action;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ToggleClickListener implements View.OnClickListener {

    public final SnackbarQueue owner;
    public final Action toggle;
    public final Action state;
    public final TextView statusView;
    public final MaterialSwitch sw;

    public ToggleClickListener(SnackbarQueue owner, ToggleAction toggle, SwitchStateSource state, TextView statusView, MaterialSwitch sw) {
        this.owner = owner;
        // The constructor takes ToggleAction and SwitchStateSource, but the fields keep them as
        // plain Action.
        this.toggle = toggle;
        this.state = state;
        this.statusView = statusView;
        this.sw = sw;
    }

    @Override
    public void onClick(View v) {
        try {
            toggle.invoke();
        } catch (Exception ignored) {}
        // Re-reads the state and syncs the status text and the switch; failures are ignored.
        try {
            // The state action must return a SwitchState; any other result throws a
            // ClassCastException, which is swallowed and leaves the views unchanged.
            SwitchState s = (SwitchState) state.invoke();
            statusView.setText(s.status);
            statusView.setTextColor(s.statusColour);
            // The switch is only set when it disagrees with the reported state, so a matching
            // switch is not touched.
            if (sw.isChecked() != s.on) sw.setChecked(s.on);
        } catch (Exception ignored) {}
    }
}
