/*
 * The home tab's scroll view. Its content is cut to rounded top corners, so the history slides
 * under the toolbar with a soft edge.
 */
package com.example.exchangeautomation

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ScrollView

class RoundedCutScrollView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private val radius = 20f * resources.displayMetrics.density

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The rectangle reaches one radius below the view, so only the top corners round.
                outline.setRoundRect(0, 0, view.width, view.height + radius.toInt(), radius)
            }
        }
        clipToOutline = true
    }
}
