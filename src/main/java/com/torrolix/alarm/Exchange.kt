/*
 * Lists the supported markets, each with a lookup id, display labels and the quote currency its
 * prices are in; byId turns a stored id back into one of them.
 */
package com.torrolix.alarm

enum class Exchange(val id: String, val label: String, val quote: String, val shortLabel: String, val marketLabel: String) {
    UPBIT("upbit", "업비트 현물", "KRW", "업비트", "원화 현물"),
    BITHUMB("bithumb", "빗썸 현물", "KRW", "빗썸", "원화 현물"),
    BINANCE("binance", "바이낸스 현물", "USDT", "바이낸스", "USDT 현물"),
    BYBIT("bybit", "바이비트 현물", "USDT", "바이비트", "USDT 현물"),
    OKX("okx", "OKX 현물", "USDT", "OKX", "USDT 현물"),
    BITGET("bitget", "비트겟 현물", "USDT", "비트겟", "USDT 현물"),
    US("us", "미국주식", "USD", "미국주식", "뉴욕 · 장중 30초"),
    KR("kr", "국내주식", "KRW", "국내주식", "코스피·코스닥 · 10초");

    val isStock: Boolean get() = this == US || this == KR

    companion object {
        /**
         * A null or unknown id falls back to UPBIT instead of failing.
         */
        fun byId(id: String?): Exchange = values().firstOrNull { it.id == id } ?: UPBIT
    }
}
