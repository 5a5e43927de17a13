/*
 * Applies the app-wide night mode: 1 light, 2 dark, -1 follow the phone.
 */
package app.theme;

import androidx.appcompat.app.AppCompatDelegate;

public final class NightMode {
    private NightMode() {
    }

    public static void set(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
