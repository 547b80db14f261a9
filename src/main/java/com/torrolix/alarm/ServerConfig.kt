/*
 * All services share one host and differ only by port. The property is read once when the object
 * initializes, so setting inder.host afterwards has no effect.
 */
package com.torrolix.alarm

/**
 * 서버 주소 — 코드 한 곳에서 관리.
 * 시스템 속성 inder.host 가 있으면 모든 서버(거래소 시세 API 포함)가 그 호스트를 가리킨다 (실행·테스트용).
 */
object ServerConfig {
    private val OVERRIDE: String? = System.getProperty("inder.host")
    private val HOST = OVERRIDE ?: "203.0.113.10"
    val BASE = "http://$HOST:5020"
    const val SECRET = "YOUR_SECRET_HERE"
    val CHAT = "http://$HOST:5021"
    val DATA = "http://$HOST:5022"
    val LIQ = "http://$HOST:5023"
    const val LIQ_PW = "YOUR_PASSWORD_HERE"
    // 바이비트 공개 시세 API (USDT 무기한)
    val TICKER = OVERRIDE?.let { "http://$it:5024" } ?: "https://api.bybit.com"
}
