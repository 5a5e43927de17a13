/*
 * Static helpers that map a style key to its background drawable and its text colours.
 * createDrawable and getLook both branch on the same keys, and dark mode is read from the
 * configuration each time. withAlpha is the shared helper that builds every translucent colour
 * here and in CardPatternDrawable.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

import app.values.LabelledValue;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;
import com.example.exchangeautomation.R;
import java.util.Arrays;
import java.util.List;

public abstract class CardStyles {

    // Style keys with their display labels.
    public static final List STYLES = Arrays.asList(new LabelledValue[] {
            new LabelledValue("rings", "Rings"),
            new LabelledValue("purple", "Purple card"),
            new LabelledValue("dots", "Orange dots"),
            new LabelledValue("waves", "Waves"),
            new LabelledValue("bars", "Today's bars"),
            new LabelledValue("glow", "Soft glow"),
            new LabelledValue("classic", "Classic"),
            new LabelledValue("plain", "Plain")
    });

    // Replaces the colour's alpha with the given fraction of 255.
    public static int withAlpha(int color, float fraction) {
        // For example, withAlpha(-1, 0.08f) gives 20 (from 20.4) and returns 0x14FFFFFF. Fractions
        // outside 0..1 are clamped to 0 or 255.
        int n = (int) (fraction * 255);
        int alpha = MathUtils.clamp(n, 0, 255);
        // Only the low 24 RGB bits of color are kept, so any alpha it had is replaced.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    // The "classic" style lives in the bundled card_bg_classic drawable; every
    // other style is drawn in code.
    public static Drawable createDrawable(Context ctx, String style, float cornerDp) {
        if ("classic".equals(style)) {
            Drawable b = ContextCompat.getDrawable(ctx, R.drawable.card_bg_classic);
            // mutate gives this card its own drawable state, so changing it does not change other
            // drawables loaded from the same resource.
            return b.mutate();
        }
        return new CardPatternDrawable(ctx, style, cornerDp);
    }

    // Reads the night-mode bits of the configuration's uiMode.
    public static boolean isDarkMode(Context ctx) {
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Picks the card's text and eye-button colours for a style and the current theme; style must
     * not be null because of the String switch.
     */
    public static CardLook getLook(Context ctx, String style) {
        boolean dark = isDarkMode(ctx);
        int defLabel = ContextCompat.getColor(ctx, R.color.hsa_card_label);
        int defAmount = ContextCompat.getColor(ctx, R.color.hsa_text_on_gold);
        switch (style) {
            case "purple": {
                // -1 is opaque white, with all 32 bits set, and the purple card derives every
                // colour from it at different alphas.
                int white = -1;
                int l = CardStyles.withAlpha(white, 0.78f);
                int w = white;
                int c = CardStyles.withAlpha(white, 0.80f);
                int bg = CardStyles.withAlpha(white, 0.16f);
                return new CardLook(l, w, c, bg, white, true);
            }
            case "glow": {
                if (dark) {
                    int l = CardStyles.withAlpha(-1, 0.75f);
                    int w = -1;
                    int c = CardStyles.withAlpha(-1, 0.8f);
                    int bg = CardStyles.withAlpha(-1, 0.1f);
                    return new CardLook(l, w, c, bg, w, true);
                }
                // Light-mode glow and the default case use resource colours with customEye false
                // and zero eye colours.
                return new CardLook(defLabel, defAmount, CardStyles.withAlpha(defAmount, 0.75f), 0, 0, false);
            }
            case "dots": {
                if (dark) {
                    int ep = CardStyles.getEyeTint(ctx);
                    int i = -2513846;
                    // The dots style uses fixed colours in both themes, and its amount and eye
                    // tint come from getEyeTint.
                    return new CardLook(-3294833, ep, i, -14805236, CardStyles.getEyeTint(ctx), true);
                }
                int ep = CardStyles.getEyeTint(ctx);
                int i = -4885220;
                return new CardLook(-7706066, ep, i, -267828, CardStyles.getEyeTint(ctx), true);
            }
            // Rings, waves, bars, plain, classic and any unknown key all land here.
            default: {
                return new CardLook(defLabel, defAmount, CardStyles.withAlpha(defAmount, 0.78f), 0, 0, false);
            }
        }
    }

    /**
     * Returns one of two fixed colours depending on dark mode; it is also used for the dots and a
     * wave line in CardPatternDrawable.
     */
    public static int getEyeTint(Context ctx) {
        return isDarkMode(ctx) ? 0xFFF5A623 : 0xFFC26A00;
    }
}
