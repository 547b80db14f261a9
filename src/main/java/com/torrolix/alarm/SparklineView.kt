/*
 * Draws a list of numbers as a line scaled to fit the view, with a translucent fill below it and a
 * thin horizontal line at the first value's height. Setting values redraws the view, and fewer
 * than two values draw nothing.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** 강조색 선 + 옅은 채움. */
class SparklineView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    var values: List<Double> = emptyList()
        set(v) { field = v; invalidate() }

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f
        color = ContextCompat.getColor(ctx, R.color.accent)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0x33F5A524 // ~20% 불투명
    }
    private val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f
        color = ContextCompat.getColor(ctx, R.color.muted)
    }

    override fun onDraw(c: Canvas) {
        if (values.size < 2) return
        val w = width.toFloat(); val h = height.toFloat(); val pad = 4f
        val min = values.min(); val max = values.max()
        // When all values are equal, the span falls back to 1.0. This avoids dividing by zero and
        // puts the flat line on the bottom padding.
        val span = (max - min).takeIf { it > 0 } ?: 1.0

        // Spaces the points evenly inside the 4px padding: with 3 values and a width of 108, x is
        // 4, 54 and 104.
        fun x(i: Int) = pad + i * (w - 2 * pad) / (values.size - 1)
        fun y(v: Double) = h - pad - ((v - min) / span * (h - 2 * pad)).toFloat()

        val path = Path(); val area = Path()
        values.forEachIndexed { i, v ->
            if (i == 0) path.moveTo(x(i), y(v)) else path.lineTo(x(i), y(v))
        }
        area.addPath(path)
        // The fill runs down from the last point to the bottom edge, back to the first point's x,
        // and closes.
        area.lineTo(x(values.size - 1), h); area.lineTo(x(0), h); area.close()

        // 기준선 (첫 값)
        c.drawLine(0f, y(values.first()), w, y(values.first()), base)
        c.drawPath(area, fill)
        c.drawPath(path, line)
    }
}
