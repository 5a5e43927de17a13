/*
 * ContextCompat under the name the card code uses: getDrawable(context, id).
 */
package app.resources;

import androidx.core.content.ContextCompat;

public final class DrawableResolver extends ContextCompat {
    private DrawableResolver() {
    }
}
