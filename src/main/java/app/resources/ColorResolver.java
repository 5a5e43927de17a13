/*
 * ContextCompat under the name the drawing code uses: getColor(context, id).
 */
package app.resources;

import androidx.core.content.ContextCompat;

public final class ColorResolver extends ContextCompat {
    private ColorResolver() {
    }
}
