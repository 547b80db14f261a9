/*
 * Draws a two-colored horizontal bar whose split point follows longPct. setLongPct clamps the
 * value and requests a redraw.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** 롱 비중(왼쪽)과 숏 비중(오른쪽)을 한 줄 막대로. */
class RatioBarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    /**
     * Starts at an even split, and only setLongPct can change it.
     */
    var longPct = 50.0
        private set
    private val longPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(ctx, R.color.up) }
    private val shortPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(ctx, R.color.down) }

    // 0~100 밖의 값이나 NaN은 막대 끝에 맞춘다.
    fun setLongPct(pct: Double) {
        // NaN resets to 50; 130 becomes 100.
        longPct = if (pct.isNaN()) 50.0 else pct.coerceIn(0.0, 100.0)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        // Example: width 200 and longPct 30 give a split at 60, so long fills 0–60 and short fills
        // 60–200.
        val split = (width * longPct / 100).toFloat()
        c.drawRect(0f, 0f, split, height.toFloat(), longPaint)
        c.drawRect(split, 0f, width.toFloat(), height.toFloat(), shortPaint)
    }
}
