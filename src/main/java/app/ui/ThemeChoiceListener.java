/*
 * Handles checked-change events for two radio groups, chosen by kind. Kind 0 turns the selected
 * button into a theme key, stores it and applies the night mode. Any other kind rewrites the
 * payment field's hint to match the chosen destination.
 */
package app.ui;

import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;

import app.databinding.MainLayoutBinding;
import com.example.exchangeautomation.MainActivity;
import com.example.exchangeautomation.R;

public final class ThemeChoiceListener implements RadioGroup.OnCheckedChangeListener {

    public final int kind;
    public final MainActivity activity;

    public ThemeChoiceListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup g, int id) {
        switch (kind) {
            // Theme choice: a real change is saved, time-stamped and applied as the
            // default night mode ("system" follows the phone).
            case 0:
                // Any id other than the light and system buttons maps to "dark".
                String theme = id == R.id.ch_t_light ? "light" : (id == R.id.ch_t_system ? "system" : "dark");
                // The save, time stamp and night-mode change happen only when the choice differs
                // from the stored theme, so re-checking the current button does nothing.
                if (!theme.equals(AppSettings.getAppTheme(activity))) {
                    Notifications.Companion.getSecureStore().getPreferences(activity).edit().putString("app_theme", theme).apply();
                    // The change time is recorded in shared static state next to the save.
                    DestinationStore.settingsChangedAt = System.currentTimeMillis();
                    // For example, choosing ch_t_system saves "system" and follows the phone.
                    AppCompatDelegate.setDefaultNightMode(theme.equals("light") ? AppCompatDelegate.MODE_NIGHT_NO
                            : theme.equals("system") ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                            : AppCompatDelegate.MODE_NIGHT_YES);
                }
                break;
            // Destination choice: the field hint follows the option picked.
            default:
                MainLayoutBinding binding = activity.binding;
                // Any id other than ch_d_merchant, including a cleared selection, falls back to
                // the phone-number hint.
                binding.priceEdit.setHint(id == R.id.ch_d_merchant
                        ? "Merchant number that receives the money"
                        : "Phone number that receives the money");
                break;
        }
    }
}
