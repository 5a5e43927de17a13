/*
 * Range helpers for the drawing code: clamps, a lower bound and a one-element list.
 */
package app.common;

import androidx.core.math.MathUtils;

import java.util.Collections;
import java.util.List;

public final class Clamp {
    private Clamp() {
    }

    public static int clamp(int value, int min, int max) {
        return MathUtils.clamp(value, min, max);
    }

    public static float clamp(float value, float min, float max) {
        return MathUtils.clamp(value, min, max);
    }

    public static int clampInt(int value, int min, int max) {
        return MathUtils.clamp(value, min, max);
    }

    public static float clampFloat(float value, float min, float max) {
        return MathUtils.clamp(value, min, max);
    }

    public static long atLeast(long value, long min) {
        return Math.max(value, min);
    }

    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }
}
