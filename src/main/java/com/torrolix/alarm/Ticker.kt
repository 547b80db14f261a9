package com.torrolix.alarm

/** 추적 코인. symbol은 "<CODE>USDT" (예 BTCUSDT). */
data class Ticker(val code: String, val label: String, val symbol: String)
