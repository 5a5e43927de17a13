/*
 * Paints the rounded card background in code for every style except "classic". draw clips to the
 * rounded bounds, lays a base fill, then adds the overlay picked by the style string, and restores
 * the canvas before stroking a border. The three Paints, the Path and the RectF are reused on
 * every draw, so each step sets the colour, shader or stroke width it needs before painting.
 * drawGlow and drawWave are static helpers that borrow this instance's density and paints.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;
import com.example.exchangeautomation.R;

/** Draws a pattern on the card background, using the requested style's colours. */
public final class CardPatternDrawable extends Drawable {

    /**
     * Kept to read resource colours and the eye tint while drawing.
     */
    public final Context context;
    /**
     * Must not be null, since the switches below throw a NullPointerException on a null String;
     * unknown keys get the default fill and no overlay.
     */
    public final String style;
    public final float density;
    /**
     * Corner radius in pixels, used for both the clip and the border.
     */
    public final float radius;
    /**
     * Read once in the constructor, so a night-mode change needs a new drawable.
     */
    public final boolean dark;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();

    public CardPatternDrawable(Context ctx, String style, float cornerDp) {
        this.context = ctx;
        this.style = style;
        this.density = ctx.getResources().getDisplayMetrics().density;
        this.radius = cornerDp * density;
        this.dark = CardStyles.isDarkMode(ctx);
        // Stays STROKE for rings, waves and the border, while fillPaint and glowPaint keep the
        // default FILL style.
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Ignored: every alpha comes from the colours chosen in draw.
     */
    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public void draw(Canvas canvas) {
        Rect bs = getBounds();
        // A zero-width or zero-height bounds draws nothing and returns before the canvas is saved.
        if (bs.isEmpty()) return;
        float w = bs.width();
        float h = bs.height();
        // Copies the integer bounds into the reused RectF, which is also needed after restore to
        // place the border.
        bounds.set(bs.left, bs.top, bs.right, bs.bottom);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);

        canvas.save();
        // The clip keeps every overlay, including shapes that run past the edges, inside the
        // rounded corners.
        canvas.clipPath(clipPath);
        // From here on, pattern coordinates run from (0,0) to (w,h) whatever the bounds' offset
        // is.
        canvas.translate(bounds.left, bounds.top);

        // Base fill: gradient for the purple style, a flat colour for the rest.
        fillPaint.setShader(null);
        if ("purple".equals(style)) {
            int c1 = 0xFF8A63E8, c2 = 0xFF5A37B8, c3 = 0xFF2A1765;
            // The diagonal gradient runs from the top-left to the bottom-right, with the middle
            // colour at 48% of the way.
            fillPaint.setShader(new LinearGradient(0, 0, w, h,
                    new int[] {c1, c2, c3}, new float[] {0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
        } else {
            int col;
            switch (style) {
                case "dots":
                    col = dark ? 0xFF0E0B12 : 0xFFFFF7EC;
                    break;
                case "glow":
                    col = dark ? 0xFF0F0B16 : 0xFFFBF8FF;
                    break;
                case "rings":
                    // Rings and the default case take the theme's hsa_bg resource colour in light
                    // mode.
                    col = dark ? 0xFF120D1C : ContextCompat.getColor(context, R.color.hsa_bg);
                    break;
                default:
                    col = ContextCompat.getColor(context, R.color.hsa_bg);
                    break;
            }
            fillPaint.setColor(col);
        }
        canvas.drawRect(0, 0, w, h, fillPaint);
        // Clearing the shader again keeps the reused paint clean for the next draw.
        fillPaint.setShader(null);

        // Pattern overlay.
        switch (style) {
            case "purple": {
                glowPaint.setColor(CardStyles.withAlpha(-1, 0.08f));
                // Dots sit on a 7dp grid, starting half a step in from the edges, each with a 1dp
                // radius.
                float sp = 7 * density;
                for (float y = sp / 2f; y < h; y += sp) {
                    for (float x = sp / 2f; x < w; x += sp) canvas.drawCircle(x, y, 1f * density, glowPaint);
                }
                glowPaint.setColor(CardStyles.withAlpha(-1, 0.07f));
                // Two filled wave shapes in the bottom right corner.
                Path wave = new Path();
                // The wave box is 220dp by 160dp, anchored 190dp from the right and 120dp from the
                // bottom, so it overhangs the right edge by 30dp and the bottom by 40dp. With
                // density 2, w=600 and h=300, that gives left=220, top=60, right=660 and
                // bottom=380, and the clip trims the overhang.
                float left = w - 190 * density;
                float top = h - 120 * density;
                float bottom = 160 * density + top;
                float right = 220 * density + left;
                wave.moveTo(left, bottom);
                wave.cubicTo(60 * density + left, 100 * density + top, 120 * density + left, 140 * density + top,
                        right, 40 * density + top);
                wave.lineTo(right, bottom);
                wave.close();
                canvas.drawPath(wave, glowPaint);
                // The same Path is reset and reused for the second, lower wave, which is filled
                // with the same 7% white.
                wave.reset();
                wave.moveTo(40 * density + left, bottom);
                wave.cubicTo(100 * density + left, 120 * density + top, 150 * density + left, 150 * density + top,
                        right, 90 * density + top);
                wave.lineTo(right, bottom);
                wave.close();
                canvas.drawPath(wave, glowPaint);
                break;
            }
            case "dots": {
                int base = CardStyles.getEyeTint(context);
                float sp = 12 * density;
                for (float y = sp / 2f; y < h; y += sp) {
                    for (float x = sp / 2f; x < w; x += sp) {
                        // t rises from 0 at 35% of the width to 1 at the right edge, so the left
                        // part has no dots. For x/w=0.675, t=0.5 and the alpha fraction is 0.21 in
                        // dark mode (53 of 255) or 0.168 in light mode (42 of 255).
                        float t = ((x / w) - 0.35f) / 0.65f;
                        t = MathUtils.clamp(t, 0f, 1f);
                        // Dots whose alpha would be zero are skipped rather than drawn
                        // transparent.
                        if (t > 0) {
                            glowPaint.setColor(CardStyles.withAlpha(base, 0.42f * t * (dark ? 1f : 0.8f)));
                            canvas.drawCircle(x, y, 1.6f * density, glowPaint);
                        }
                    }
                }
                break;
            }
            case "rings": {
                int base = dark ? 0xFFA77BFF : 0xFF6A45B8;
                // The rings are centred 56dp in from the right edge and 40dp down, so the larger
                // ones are cut off by the clip.
                float cx = w - 56 * density, cy = 40 * density;
                strokePaint.setStrokeWidth(1.5f * density);
                // Each pair is a radius in dp and an alpha fraction. The fraction falls as the
                // radius grows and is scaled by 0.8 in light mode.
                float[][] rings = {{40, 0.40f}, {62, 0.30f}, {84, 0.22f}, {106, 0.15f}, {128, 0.09f}};
                for (float[] r : rings) {
                    strokePaint.setColor(CardStyles.withAlpha(base, r[1] * (dark ? 1f : 0.8f)));
                    canvas.drawCircle(cx, cy, r[0] * density, strokePaint);
                }
                glowPaint.setColor(CardStyles.withAlpha(base, 0.25f));
                // A filled 18dp disc at the centre uses glowPaint, which fills instead of
                // stroking.
                canvas.drawCircle(cx, cy, 18 * density, glowPaint);
                break;
            }
            case "waves": {
                int base = dark ? 0xFFA77BFF : 0xFF6A45B8;
                // The wave points are laid out for a 366-unit width, and s rescales x to the real
                // width. For w=732, s=2, so a point at 60 lands at x=120.
                float amp = 366f, s = w / amp;
                // Wave y values count down from 70dp above the bottom, and the base offsets 40, 52
                // and 64 stack the three lines.
                float startY = h - 70 * density;
                drawWave(startY, this, s, w, canvas, 40, new float[] {60, 10, 110, 60, 180, 34, 250, 8, 300, 8, 30}, CardStyles.withAlpha(base, 0.40f));
                drawWave(startY, this, s, w, canvas, 52, new float[] {70, 26, 120, 70, 190, 46, 260, 22, 310, 22, 44}, CardStyles.withAlpha(base, 0.24f));
                drawWave(startY, this, s, w, canvas, 64, new float[] {80, 42, 130, 78, 200, 58, 270, 38, 320, 38, 58}, CardStyles.withAlpha(CardStyles.getEyeTint(context), 0.28f));
                break;
            }
            case "glow": {
                // The dark theme gets full glow strength; light mode scales both glows to 55%.
                float a = dark ? 1f : 0.55f;
                // With a=0.55 the first glow's centre alpha is 0.55×0.55≈0.30, or 77 of 255,
                // fading to nothing at 150dp.
                drawGlow(this, a, canvas, w, h, 60 * density, 40 * density, 150 * density, 0xFF7B4DFF, 0.55f);
                drawGlow(this, a, canvas, w, h, w - 65 * density, h - 15 * density, 140 * density, 0xFFF5A623, 0.35f);
                break;
            }
            default:
                break;
        }
        // The restore undoes the translate and the clip, so the border below uses absolute bounds
        // and is not cut by the clip.
        canvas.restore();

        // Border, skipped for the purple style.
        if (!"purple".equals(style)) {
            strokePaint.setStrokeWidth(density);
            int border;
            // Only the dark glow style uses a faint white border; every other bordered style uses
            // hsa_border at 60% alpha.
            if ("glow".equals(style) && dark) border = CardStyles.withAlpha(-1, 0.06f);
            else {
                int bc = ContextCompat.getColor(context, R.color.hsa_border);
                border = CardStyles.withAlpha(bc, 0.6f);
            }
            strokePaint.setColor(border);
            // Half the 1dp stroke width is inset so the whole stroke falls inside the bounds, and
            // the radius shrinks by the same amount to keep the corners concentric.
            float inset = density / 2f;
            canvas.drawRoundRect(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset,
                    radius - inset, radius - inset, strokePaint);
        }
    }

    // Fills the whole card with a radial glow that fades from the colour to transparent.
    public static void drawGlow(CardPatternDrawable d, float strength, Canvas c, float w, float h, float cx, float cy,
            float radius, int color, float alpha) {
        // A CLAMP radial gradient ends in the transparent colour, so only the disc of the given
        // radius shows even though the whole card rect is painted.
        d.glowPaint.setShader(new RadialGradient(cx, cy, radius,
                new int[] {CardStyles.withAlpha(color, alpha * strength), CardStyles.withAlpha(color, 0f)}, null,
                Shader.TileMode.CLAMP));
        Paint p = d.glowPaint;
        c.drawRect(0, 0, w, h, p);
        // The shader is removed so later uses of glowPaint paint with a plain colour again.
        p.setShader(null);
    }

    // Strokes one wave line; x points are scaled by s, y points by the density.
    public static void drawWave(float startY, CardPatternDrawable d, float s, float width, Canvas c, float baseY,
            float[] pts, int color) {
        // pts holds eleven values: x,y pairs for two cubic segments, x scaled by s and y by
        // density from startY, plus a final y. The second segment always ends exactly at width.
        float density = d.density;
        Path p = new Path();
        p.moveTo(0, startY + baseY * density);
        p.cubicTo(pts[0] * s, startY + pts[1] * density, pts[2] * s, startY + pts[3] * density, pts[4] * s, startY + pts[5] * density);
        p.cubicTo(pts[6] * s, startY + pts[7] * density, pts[8] * s, startY + pts[9] * density, width, startY + pts[10] * density);
        Paint strokePaint = d.strokePaint;
        // This leaves strokePaint with this colour and a 2dp width; the border resets both before
        // it uses the paint.
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(2 * density);
        c.drawPath(p, strokePaint);
    }
}
