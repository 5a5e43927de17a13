/*
 * Handles taps on one ActionItem for MainActivity in one of two behaviours fixed by the
 * constructor. Mode 0 calls hide.invoke() and dispatches on the item's action label. Mode 1
 * routes by the item's id to setup, to a pending self-check on the settings tab, or to the
 * Reports tab.
 */
package app.ui;

import android.view.View;

import com.example.exchangeautomation.MainActivity;
import com.example.exchangeautomation.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ActionClickListener implements View.OnClickListener {

    public final int mode;
    public final Function0 hide;
    public final ActionItem item;
    public final MainActivity activity;

    /**
     * Both constructors take the same types in a different order, and that order alone selects
     * mode 0 or mode 1.
     */
    public ActionClickListener(OptionsSheetAction hide, ActionItem item, MainActivity activity) {
        mode = 0;
        this.hide = hide;
        this.item = item;
        this.activity = activity;
    }

    public ActionClickListener(ActionItem item, OptionsSheetAction hide, MainActivity activity) {
        mode = 1;
        this.item = item;
        this.hide = hide;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0: {
        // In mode 0, hide.invoke() runs before any action, whatever the label.
        hide.invoke();
        if (Intrinsics.areEqual(item.actionLabel, "Turn on")) {
            activity.turnOn();
        } else if (Intrinsics.areEqual(item.actionLabel, "Change")) {
            activity.runMenuAction(new MenuActions(activity, 18));
        } else {
            // Any label other than "Turn on" or "Change", including null, lands here.
            activity.runSettingsAction(false, new SettingsAction(activity, 9));
        }
        break;
        }
        default: {
        // In mode 1, hide.invoke() is called only on this setup path. The self-check and Reports
        // paths skip it, and the self-check test does not need item.hasAction.
        if (item.hasAction && StringsKt.startsWith(item.id, "setup:", false)) {
            hide.invoke();
            activity.runMenuAction(new MenuActions(activity, 19));
            break;
        }
        if (StringsKt.startsWith(item.id, "selfcheck:", false)) {
            // The flag is set before the tab switch, and an unset binding throws instead of
            // switching.
            activity.pendingSelfCheck = true;
            activity.getBinding().bottomNavigation.setSelectedItemId(R.id.nav_screen_settings);
            break;
        }
        activity.openTab("Reports");
        }
        }
    }
}
