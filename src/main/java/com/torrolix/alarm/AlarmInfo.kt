/*
 * Carries one alarm's fields as strings and moves them through Intent extras. putInto writes five
 * named extras and from reads them back, using a default signal label and empty strings for
 * missing ones. title and subtitle join the non-blank parts with " · ", and prettyPrice adds
 * thousands separators to prices of 1000 or more.
 */
package com.torrolix.alarm

import android.content.Intent
import java.util.Locale

/** 한 건의 알람: 신호 + 원문 핵심 */
data class AlarmInfo(
    val signal: String,     // 진입신호, V71타점, P20타점...
    val timeframe: String,  // 15분, 4시간...
    val ticker: String,     // 바이낸스 비트코인 영구
    val price: String,      // 현재가
    val message: String     // 메세지 본문 일부
) {
    /**
     * Example: signal "진입신호", timeframe "", ticker "BTC", price "134282.2" gives "진입신호 · BTC ·
     * 134,282.2".
     */
    fun title(): String =
        listOf(signal, timeframe, ticker, prettyPrice())
            .filter { it.isNotBlank() }
            .joinToString(" · ")

    /**
     * The fixed fallback text appears only when ticker, price and message are all blank.
     */
    fun subtitle(): String =
        listOf(ticker, prettyPrice(), message)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifEmpty { "트레이딩뷰 시그널 발생" }

    /** 현재가를 보기 좋게 — 134282.2→134,282.2 / 0.036487→0.036487 */
    fun prettyPrice(): String {
        if (price.contains(',')) return price                    // 이미 포맷됨
        // Non-numeric prices are returned unchanged rather than failing.
        val v = price.toDoubleOrNull() ?: return price
        return if (v >= 1000) {
            // Rounds to one decimal and drops a trailing ".0": 134282.2 gives "134,282.2", 2000
            // gives "2,000", 1234.56 gives "1,234.6"; values under 1000 keep their original
            // string, so 0.036487 is not rounded.
            String.format(Locale.US, "%,.1f", v).removeSuffix(".0")
        } else price
    }

    /**
     * The extra keys must match the ones read in from.
     */
    fun putInto(i: Intent): Intent = i
        .putExtra("signal", signal)
        .putExtra("timeframe", timeframe)
        .putExtra("ticker", ticker)
        .putExtra("price", price)
        .putExtra("message", message)

    companion object {
        // A null intent yields the default signal label with every other field empty.
        fun from(i: Intent?): AlarmInfo = AlarmInfo(
            signal = i?.getStringExtra("signal") ?: "괴리율",
            timeframe = i?.getStringExtra("timeframe") ?: "",
            ticker = i?.getStringExtra("ticker") ?: "",
            price = i?.getStringExtra("price") ?: "",
            message = i?.getStringExtra("message") ?: ""
        )
    }
}
