/*
 * Today's takings as 24 small hourly bars under the home card; the busiest hour is drawn in full
 * colour and the others lighter. An hour with nothing shows a short stub.
 */
package com.example.exchangeautomation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class TodayBarsView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bar = RectF()
    private var hourly = DoubleArray(24)
    private var color = 0xFF2E7D32.toInt()

    fun setHourly(values: DoubleArray, barColor: Int) {
        hourly = values.copyOf(24)
        color = barColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val max = hourly.maxOrNull()?.takeIf { it > 0.0 } ?: 1.0
        val busiest = hourly.indices.maxByOrNull { hourly[it] } ?: 0
        val gap = resources.displayMetrics.density * 2
        val width = (width - gap * 23) / 24f
        val stub = resources.displayMetrics.density * 2
        for (h in 0 until 24) {
            val height = maxOf(stub, (height * hourly[h] / max).toFloat())
            val left = h * (width + gap)
            bar.set(left, this.height - height, left + width, this.height.toFloat())
            paint.color = if (h == busiest && hourly[h] > 0.0) color else MainActivity.withAlpha(color, 90)
            canvas.drawRoundRect(bar, stub, stub, paint)
        }
    }
}
