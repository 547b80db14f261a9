package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences

/**
 * 기본 2종(BTC·ETH)은 항상, 사용자가 더한 코인은 추가로.
 */
object Tickers {
    private val DEFAULT = listOf("BTC", "ETH")
    private val NAMES = mapOf(
        "BTC" to "비트코인", "ETH" to "이더리움", "XRP" to "리플", "SOL" to "솔라나", "DOGE" to "도지",
        "ADA" to "에이다", "BNB" to "비앤비", "TRX" to "트론", "AVAX" to "아발란체", "LINK" to "체인링크",
        "DOT" to "폴카닷", "SUI" to "수이", "PEPE" to "페페", "TON" to "톤", "LTC" to "라이트코인",
    )
    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    fun codes(ctx: Context): List<String> {
        val extra = sp(ctx).getString("tickers_extra", "")!!
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return (DEFAULT + extra).distinct()
    }

    fun all(ctx: Context): List<Ticker> =
        codes(ctx).map { Ticker(it, NAMES[it] ?: it, "${it}USDT") }

    fun add(ctx: Context, code: String) {
        // Lowercase and suffixed input reduce to the bare code, e.g. "btcusdt.p" becomes "BTC";
        // ".P" must go before "USDT".
        val c = code.uppercase().trim().removeSuffix(".P").removeSuffix("USDT")
        if (c.isEmpty() || c in codes(ctx)) return
        // Only non-default codes are stored; codes() always prepends the defaults, so removing one
        // has no lasting effect.
        val extra = (codes(ctx) - DEFAULT) + c
        sp(ctx).edit().putString("tickers_extra", extra.joinToString(",")).apply()
    }

    fun remove(ctx: Context, code: String) {
        val extra = (codes(ctx) - DEFAULT) - code
        sp(ctx).edit().putString("tickers_extra", extra.joinToString(",")).apply()
    }

    /** 트뷰 심볼("MEXC:BTCUSDT.P") → Ticker. 모르는 코인이면 null. */
    fun fromTv(ctx: Context, raw: String?): Ticker? {
        val s = raw?.trim()?.uppercase() ?: return null
        val symbol = s.substringAfter(':')
        // The exchange prefix is dropped; the longest code that prefixes the rest wins:
        // "MEXC:BTCUSDT.P" gives BTC, and "ETHFIUSDT.P" gives an added ETHFI rather than ETH.
        return all(ctx).filter { symbol.startsWith(it.code) }.maxByOrNull { it.code.length }
    }
}
