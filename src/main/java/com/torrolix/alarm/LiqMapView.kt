/*
 * Draws a stacked bar chart of liquidation volume per price bucket from a JSON payload. setData
 * fills the bucket grid and the leverage tiers, then requests a redraw. onDraw scales every bar to
 * the largest bucket total and stacks one colored segment per leverage tier. It then overlays the
 * current price line, five price ticks and the long and short hints.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.Locale
import kotlin.math.max

class LiqMapView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private var price = 0.0
    private var start = 0.0
    private var bucket = 0.0
    private var n = 0
    /**
     * levs[k] is the leverage tier of row k in both longs and shorts; the three lists are indexed
     * together.
     */
    private var levs = listOf<Int>()
    private var longs = listOf<DoubleArray>()
    private var shorts = listOf<DoubleArray>()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val muted = ContextCompat.getColor(ctx, R.color.muted)
    private val down = ContextCompat.getColor(ctx, R.color.down)
    private val up = ContextCompat.getColor(ctx, R.color.up)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = muted; textSize = 10f * resources.displayMetrics.density
    }

    /**
     * Missing levs, long or short arrays throw; a missing price, start or bucket becomes NaN, and
     * a missing n becomes 0.
     */
    fun setData(d: JSONObject) {
        price = d.optDouble("price")
        start = d.optDouble("start")
        bucket = d.optDouble("bucket")
        n = d.optInt("n")
        val la = d.getJSONArray("levs")
        levs = (0 until la.length()).map { la.getInt(it) }
        fun grid(key: String): List<DoubleArray> {
            val a = d.getJSONArray(key)
            return (0 until a.length()).map {
                val r = a.getJSONArray(it)
                // Null or non-numeric cells read as 0.
                DoubleArray(r.length()) { i -> r.optDouble(i, 0.0) }
            }
        }
        longs = grid("long"); shorts = grid("short")
        invalidate()
    }

    /**
     * Midpoint price of bucket i; with start 100 and bucket 10, bucket 2 is 125.
     */
    fun bucketPrice(i: Int) = start + (i + 0.5) * bucket

    override fun onDraw(c: Canvas) {
        // Nothing is drawn until data with at least one bucket has been set.
        if (n == 0 || longs.isEmpty()) return
        val d = resources.displayMetrics.density
        val padL = 4f * d; val padR = 4f * d; val padT = 16f * d; val padB = 16f * d
        val w = width - padL - padR; val h = height - padT - padB
        val bw = w / n
        // 버킷별 합 최대값 (Y축 스케일용)
        val tot = DoubleArray(n)
        for (i in 0 until n) {
            var s = 0.0
            for (k in levs.indices) {
                // Rows shorter than n count as 0 here instead of throwing.
                val j = longs[k]; s += if (i in j.indices) j[i] else 0.0
                val js = shorts[k]; s += if (i in js.indices) js[i] else 0.0
            }
            tot[i] = s
        }
        val maxV = tot.maxOrNull() ?: 0.0
        // The negated test also returns on NaN, so no bar is scaled by an unusable maximum.
        if (!(maxV > 0.0)) return
        for (i in 0 until n) {
            var acc = 0.0
            // Each bar fills the middle 80% of its slot and is never narrower than 1 px.
            val x0 = padL + i * bw + bw * 0.1f
            val wx = max(1f, bw * 0.8f)
            for (k in levs.indices) {
                val lv = levs[k]
                val jl = longs[k]; val el = if (i in jl.indices) jl[i] else 0.0
                val js = shorts[k]; val es = if (i in js.indices) js[i] else 0.0
                val em = el + es
                if (em <= 0.0) continue
                // acc is the height already stacked, so each tier sits on the one before it; with
                // maxV 200, acc 50 and em 50, the segment spans 25% to 50% of h, measured up from
                // the bottom.
                val top = padT + (1.0 - (acc + em) / maxV).toFloat() * h
                val bot = padT + (1.0 - acc / maxV).toFloat() * h
                // Tiers missing from TIER are drawn grey.
                p.color = TIER[lv] ?: 0xFF888888.toInt()
                c.drawRect(x0, top, x0 + wx, bot, p)
                acc += em
            }
        }
        // 현재가 수직선 + 라벨
        val px = padL + ((price - start) / bucket).toFloat() * bw
        p.color = 0xFFF5D33F.toInt(); p.strokeWidth = 1.5f * d
        c.drawLine(px, padT - 4 * d, px, padT + h, p)
        tp.color = 0xFFF5D33F.toInt()
        tp.textAlign = Paint.Align.CENTER
        val lbl = "현재가 " + String.format(Locale.US, "%,.0f", price)
        // The label center is kept 40 dp from each edge so the text is not cut off.
        c.drawText(lbl, px.coerceIn(40 * d, width - 40 * d), padT - 6 * d, tp)
        // x축 가격 눈금 5개
        tp.color = muted
        for (k in 0..4) {
            // Ticks fall on bucket 0, the quarter points and n-1; with n of 9 those are 0, 2, 4, 6
            // and 8.
            val i = (n - 1) * k / 4
            tp.textAlign = if (k == 0) Paint.Align.LEFT else if (k == 4) Paint.Align.RIGHT else Paint.Align.CENTER
            c.drawText(String.format(Locale.US, "%,.0f", bucketPrice(i)), padL + i * bw + bw / 2, height - 3 * d, tp)
        }
        // 좌/우 방향 힌트
        tp.textAlign = Paint.Align.LEFT; tp.color = down
        c.drawText("◀ 롱 청산", padL + 2 * d, padT + 12 * d, tp)
        tp.textAlign = Paint.Align.RIGHT; tp.color = up
        c.drawText("숏 청산 ▶", width - padR - 2 * d, padT + 12 * d, tp)
    }

    companion object {
        /**
         * Colors keyed by the leverage values that appear in levs.
         */
        val TIER = mapOf(
            5 to 0xFF7B6CF0.toInt(),
            10 to 0xFF2A78D6.toInt(),
            25 to 0xFF1BAF7A.toInt(),
            50 to 0xFFEDA100.toInt(),
            100 to 0xFFE34948.toInt()
        )
    }
}
