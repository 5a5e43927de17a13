/*
 * Gives the left edge back to the system back gesture.
 */
package app.ui;

import android.view.View;

import java.util.Collections;

public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void clearGestureExclusions(View view) {
        view.setSystemGestureExclusionRects(Collections.emptyList());
    }
}
