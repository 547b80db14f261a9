package com.torrolix.alarm

/**
 * 포트폴리오 거래소 목록 + 표시 라벨 + 호가 통화.
 * - 코인 거래소: quote = 업비트·빗썸=원화 KRW, 나머지=USDT.
 * - 주식: 미국주식(us)·국내주식(kr). 호가 통화 = USD/KRW.
 */
object PortEx {
    val ALL = listOf(
        "upbit" to "업비트",
        "bithumb" to "빗썸",
        "binance" to "바이낸스",
        "bybit" to "바이비트",
        "okx" to "OKX",
        "bitget" to "비트겟",
        "us" to "미국주식",
        "kr" to "국내주식",
    )

    /**
     * An unknown id is shown as the id itself.
     */
    fun label(id: String): String = ALL.firstOrNull { it.first == id }?.second ?: id

    /**
     * Any id not listed, unknown ones included, is quoted in USDT.
     */
    fun quote(id: String): String = when (id) {
        "upbit", "bithumb" -> "KRW"
        "us" -> "USD"
        "kr" -> "KRW"
        else -> "USDT"
    }

    /** 주식(us·kr) 여부 */
    fun isStock(id: String) = id == "us" || id == "kr"
}
