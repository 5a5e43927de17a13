/*
 * A Drawable that fills a nine-lobed circle using an antialiased Paint (mode 0, the one form
 * left). Every override branches on mode, and target holds the Paint.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Mode 0 fills a wavy circle.
 */
public final class DualModeDrawable extends Drawable {
    /**
     * 0 for the wavy circle; set once in the constructor.
     */
    public final int mode;
    /**
     * The Paint in mode 0; each override casts it according to mode.
     */
    public final Object target;

    public DualModeDrawable() {
        super();
        mode = 0;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(-10731776);
        target = paint;
    }

    private void ignoreAlpha(int alpha) {}

    private void ignoreColorFilter(ColorFilter filter) {}

    @Override
    public final void draw(Canvas canvas) {
        switch (mode) {
            case 0:
                {
                    Rect bounds = getBounds();
                    // Half the shorter side, so the shape fits inside bounds that are not square.
                    float radius = Math.min(bounds.width(), bounds.height()) / 2.0F;
                    float centerX = bounds.exactCenterX();
                    float centerY = bounds.exactCenterY();
                    Path path = new Path();
                    // Nine-lobed outline traced in 180 steps.
                    for (int i = 0; i < 181; i++) {
                        // i runs to 180 inclusive, so the last point repeats the first at 2π and
                        // the outline closes without a seam.
                        double angle = i * 6.283185307179586 / 180;
                        // The radius swings 7% around 93% of the half-size. With radius 100, lobes
                        // reach 99.51 and dips fall to 86.49, so the shape stays inside the
                        // bounds.
                        float r = (1 - 0.07F) * radius * (float) (Math.cos(9 * angle) * 0.07F + 1);
                        float x = (float) Math.cos(angle) * r + centerX;
                        float y = r * (float) Math.sin(angle) + centerY;
                        if (i == 0) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                    path.close();
                    canvas.drawPath(path, (Paint) target);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public final int getOpacity() {
        // The circle leaves the corners transparent, hence translucent; the container mode reports
        // unknown and leaves opacity to its backgrounds.
        switch (mode) {
            case 0:
                // PixelFormat.TRANSLUCENT
                return -3;
            default:
                // PixelFormat.UNKNOWN
                return 0;
        }
    }

    @Override
    public void getOutline(Outline outline) {
        switch (mode) {
            default:
                // The wavy circle has no outline of its own and falls back to the base Drawable
                // behaviour.
                super.getOutline(outline);
                return;
        }
    }

    @Override
    public final void setAlpha(int alpha) {
        // Only the circle's Paint takes the alpha; container backgrounds keep their own.
        switch (mode) {
            case 0:
                ((Paint) target).setAlpha(alpha);
                return;
            default:
                return;
        }
    }

    @Override
    public final void setColorFilter(ColorFilter filter) {
        switch (mode) {
            case 0:
                ((Paint) target).setColorFilter(filter);
                return;
            default:
                return;
        }
    }
}
