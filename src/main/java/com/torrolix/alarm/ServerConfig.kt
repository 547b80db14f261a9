package com.torrolix.alarm

/**
 * 서버 주소 — 코드 한 곳에서 관리.
 */
object ServerConfig {
    const val BASE = "http://203.0.113.10:5020"
    const val SECRET = "YOUR_SECRET_HERE"
    const val CHAT = "http://203.0.113.10:5021"
    const val DATA = "http://203.0.113.10:5022"
    const val LIQ = "http://203.0.113.10:5023"
    const val LIQ_PW = "YOUR_PASSWORD_HERE"
}
