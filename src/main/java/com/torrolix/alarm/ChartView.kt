package com.torrolix.alarm

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton

/**
 * 알람 탭의 차트: 고른 종목·타임프레임의 트레이딩뷰 차트를 WebView 에 띄운다.
 * 종목 버튼은 Tickers.all, 타임프레임 버튼은 Timeframe 순서.
 */
class ChartView(
    private val act: Activity,
    private val web: WebView,
    private val symbols: LinearLayout,
    private val intervals: LinearLayout,
) {
    private var code = "BTC"
    private var tf = Timeframe.H4

    @SuppressLint("SetJavaScriptEnabled")
    fun init() {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.setBackgroundColor(act.getColor(R.color.bg))
        rebuildButtons()
        load()
    }

    fun onResume() = web.onResume()
    fun onPause() = web.onPause()

    /** 종목이 바뀌면 버튼을 다시 만든다. 고른 종목이 지워졌으면 첫 종목으로. */
    fun rebuildButtons() {
        val tickers = Tickers.all(act)
        if (tickers.none { it.code == code }) { code = tickers.first().code; load() }
        fill(symbols, tickers.map { it.code to it.code }, code) { code = it; load() }
        fill(intervals, Timeframe.entries.map { it.name to it.label }, tf.name) { tf = Timeframe.valueOf(it); load() }
    }

    private fun fill(box: LinearLayout, items: List<Pair<String, String>>, sel: String, onPick: (String) -> Unit) {
        box.removeAllViews()
        for ((value, label) in items) {
            val b = MaterialButton(act, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = label; textSize = 12f; isCheckable = true; isChecked = value == sel
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = 8 }
                setOnClickListener { onPick(value); fill(box, items, value, onPick) }
            }
            box.addView(b)
        }
    }

    /** 트뷰 표기: 바이비트 USDT 무기한 "BYBIT:BTCUSDT.P", 간격은 숫자(분) 또는 "D". */
    private fun load() {
        val symbol = "BYBIT:${code}USDT.P"
        val interval = tf.tvCodes.first { c -> c == "D" || c.all { it.isDigit() } }
        val html = """
            <html><body style="margin:0;background:#0E0B16">
            <div id="tv" style="height:100%"></div>
            <script src="https://s3.tradingview.com/tv.js"></script>
            <script>new TradingView.widget({container_id:"tv",autosize:true,symbol:"$symbol",interval:"$interval",
            theme:"dark",locale:"kr",timezone:"Asia/Seoul",hide_side_toolbar:true,allow_symbol_change:false});</script>
            </body></html>
        """.trimIndent()
        web.loadDataWithBaseURL("https://www.tradingview.com", html, "text/html", "utf-8", null)
    }
}
