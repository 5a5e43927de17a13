/*
 * Handles two callbacks for one MainActivity. A change in the checked interval ids stores the
 * chosen mode and restarts the sweep, and a map-valued callback only asks the activity to refresh
 * its status.
 */
package app.ui;

import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;

import app.compat.CompatWrapper;
import com.example.exchangeautomation.MainActivity;
import com.example.exchangeautomation.R;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationBarView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

public final class SweepIntervalListener implements ActivityResultCallback, ChipGroup.OnCheckedStateChangeListener,
        NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {

    public final MainActivity activity;

    public SweepIntervalListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(ChipGroup group, List<Integer> checkedIds) {
        // Returns before touching preferences while activity.updatingIntervalChips is set, so a
        // check change made during that flag stores nothing and restarts nothing.
        if (activity.updatingIntervalChips) return;
        Integer id = (Integer) CollectionsKt.firstOrNull(checkedIds);
        // Each known id maps to a seconds string; for example, R.id.chip_10 gives "10". An
        // unknown id or null falls through to "smart".
        String mode = (id != null && id == R.id.chip_3) ? "3"
                : (id != null && id == R.id.chip_5) ? "5"
                : (id != null && id == R.id.chip_10) ? "10"
                : (id != null && id == R.id.chip_15) ? "15"
                : (id != null && id == R.id.chip_30) ? "30"
                : (id != null && id == R.id.chip_60) ? "60"
                : (id != null && id == R.id.chip_120) ? "120"
                : "smart";
        // Changing the interval also resets the smart pacing state.
        synchronized (AppSettings.INSTANCE) {
            // The write runs under the AppSettings.INSTANCE lock, and one apply() stores the mode
            // together with the pacing keys.
            Notifications.Companion.getSecureStore().getPreferences(activity).edit().putString("sweep_interval_mode", mode)
                    .putInt("smart_tier_seconds", 30)
                    .putInt("smart_miss_streak", 0)
                    .putInt("smart_consecutive_hit_count", 0).putBoolean("smart_probe_pending", false).apply();
        }
        activity.applySweepInterval(mode);
        activity.restartSweep();
    }

    @Override
    public void onActivityResult(Object o) {
        // The map's contents are never read, and a non-Map argument fails this cast with
        // ClassCastException.
        Map map = (Map) o;
        Intrinsics.checkNotNullParameter(map, "it");
        activity.refreshStatus();
    }

    // The bottom navigation's two listeners run the tab logic that
    // CompatWrapper.onMenuItemSelected holds; a true result there keeps the current tab.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return !new CompatWrapper(3, this).onMenuItemSelected(activity.binding.bottomNavigation.getMenu(), item);
    }

    @Override
    public void onNavigationItemReselected(MenuItem item) {
        new CompatWrapper(3, this).onMenuItemSelected(activity.binding.bottomNavigation.getMenu(), item);
    }
}
