/*
 * Draws a rolling-digit transition as a Drawable; the caller advances the progress field before
 * each redraw. fromText and toText are drawn character by character at the precomputed x positions
 * in fromX and toX. charProgress turns progress into an eased fraction for each character.
 * drawChar applies the vertical offset, the alpha and the whole or fractional paint.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.animation.OvershootInterpolator;

import androidx.core.math.MathUtils;

/**
 * Per-character rolling number: the old text's characters slide up and fade out
 * while the new text's characters slide in from below, staggered across the width.
 * Spaces are not drawn.
 */
public final class AnimatedCounterDrawable extends Drawable {
    /**
     * Driven from outside; each character moves over 320 progress units after its own start.
     */
    public float progress;
    public final float[] fromX;
    public final float[] toX;
    public final boolean reverse;
    public final int digitCount;
    public final OvershootInterpolator interpolator;
    public final float baselineY;
    public final float decimalOffset;
    public final TextPaint fractionPaint;
    public final TextPaint wholePaint;
    public final String fromText;
    public final String toText;
    public final boolean skipFirst;
    public final float slide;
    public final float maxValue;

    public AnimatedCounterDrawable(float[] fromX, float[] toX, boolean reverse, int digitCount,
            OvershootInterpolator interpolator, float baselineY, float decimalOffset, TextPaint fractionPaint,
            TextPaint wholePaint, String fromText, String toText, boolean skipFirst, float slide) {
        super();
        this.fromX = fromX;
        this.toX = toX;
        this.reverse = reverse;
        this.digitCount = digitCount;
        this.interpolator = interpolator;
        this.baselineY = baselineY;
        this.decimalOffset = decimalOffset;
        this.fractionPaint = fractionPaint;
        this.wholePaint = wholePaint;
        this.fromText = fromText;
        this.toText = toText;
        this.skipFirst = skipFirst;
        this.slide = slide;
        float fromEnd = fromX.length == 0 ? 1.0F : fromX[fromX.length - 1];
        float toEnd = toX.length == 0 ? 1.0F : toX[toX.length - 1];
        float max = Math.max(fromEnd, toEnd);
        // The last x of each array is taken as the widest position, and empty arrays count as 1.
        // The floor of 1 keeps charProgress from dividing by zero; last x values of 250 and 180
        // give 250.
        maxValue = !(max < 1.0F) ? max : 1.0F;
    }

    public final void drawChar(Canvas c, String text, int index, float x, float yOffset, float alpha) {
        if (text.charAt(index) != ' ') {
            if (!(alpha <= 0.0F)) {
                int dot = text.indexOf('.');
                // Characters from the '.' onward use fractionPaint and are shifted by
                // decimalOffset; text with no '.' uses wholePaint throughout.
                Paint paint = dot >= 0 && index >= dot ? fractionPaint : wholePaint;
                int oldAlpha = paint.getAlpha();
                // Scales the paint's own alpha and restores it after drawing, because every
                // character shares the same paints.
                paint.setAlpha((int) (MathUtils.clamp(alpha, 0.0F, 1.0F) * oldAlpha));
                int dotIndex = text.indexOf('.');
                float shift = dotIndex >= 0 && index >= dotIndex ? decimalOffset : 0.0F;
                c.drawText(text, index, index + 1, x, baselineY + shift + yOffset, paint);
                paint.setAlpha(oldAlpha);
            }
        }
    }

    public final float charProgress(float targetX, boolean delayed) {
        float position = MathUtils.clamp(targetX / maxValue, 0.0F, 1.0F);
        // Characters start in turn across the width; incoming ones two steps later.
        float step = (reverse ? 1.0F - position : position) * (digitCount - 1) + (delayed ? 2.0F : 0.0F);
        // Example: digitCount 5, reverse false, x at half of maxValue gives step 2. The outgoing
        // character moves between progress 80 and 400, the incoming one between 160 and 480. The
        // overshoot curve can briefly exceed 1.
        float local = MathUtils.clamp((progress - step * 40.0F) / 320.0F, 0.0F, 1.0F);
        return interpolator.getInterpolation(local);
    }

    @Override
    public final void draw(Canvas c) {
        c.save();
        // fromX and toX need at least as many entries as their texts have characters.
        for (int index = 0; index < fromText.length(); index++) {
            // With skipFirst, fromText's first character stays still and fully opaque, and
            // toText's first character is not drawn.
            if (index == 0 && skipFirst) {
                drawChar(c, fromText, 0, fromX[0], 0.0F, 1.0F);
            } else {
                float p = charProgress(fromX[index], false);
                // Outgoing characters rise by slide and fade twice as fast, gone by p = 0.5.
                drawChar(c, fromText, index, fromX[index], -slide * p, 1.0F - p * 2.0F);
            }
        }
        for (int index = 0; index < toText.length(); index++) {
            if (index != 0 || !skipFirst) {
                float p = charProgress(toX[index], true);
                // Incoming characters rise from slide below. They stay hidden until p = 0.4 and
                // reach full alpha at p = 1.
                drawChar(c, toText, index, toX[index], (1.0F - p) * slide, (p - 0.4F) / 0.6F);
            }
        }
        c.restore();
    }

    @Override
    public final int getOpacity() {
        // PixelFormat.TRANSLUCENT
        return -3;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
