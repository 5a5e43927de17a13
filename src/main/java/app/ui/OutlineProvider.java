/*
 * Supplies view outlines for two owner kinds, chosen by the kind field: kind 0 gives a
 * SlideMenuLayout's bounds rounded by its cornerRadius, and any other kind copies the outline of a
 * Chip's drawable.
 */
package app.ui;

import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;

import com.example.exchangeautomation.SlideMenuLayout;
import com.google.android.material.chip.Chip;

/** Kind 0: rounded outline of a SlideMenuLayout; otherwise the outline of a Chip's drawable. */
public final class OutlineProvider extends ViewOutlineProvider {
    public final int kind;
    @NonNull public final View owner;

    public OutlineProvider(@NonNull View owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override public void getOutline(@NonNull View view, @NonNull Outline out) {
        switch (kind) {
            case 0:
                // Size comes from the view passed in but the radius from the owner, which must be
                // a SlideMenuLayout or the cast throws.
                out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ((SlideMenuLayout) owner).cornerRadius);
                return;
            default: {
                Drawable chipDrawable = ((Chip) owner).getChipDrawable();
                if (chipDrawable != null) {
                    chipDrawable.getOutline(out);
                } else {
                    // With no chip drawable, the outline is made fully transparent, so the view
                    // casts no shadow.
                    out.setAlpha(0.0F);
                }
                return;
            }
        }
    }
}
