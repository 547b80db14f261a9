/*
 * Four alarm strengths from silent to forced, each with a label and emoji joined by display.
 */
package com.torrolix.alarm

/** 알람 강도: 0~3 (낮음 → 무조건). */
enum class AlarmMode(val label: String, val emoji: String) {
    SILENT("무음",       "❌"),
    VIBRATE("진동",      "📳"),
    FOLLOW_PHONE("폰과 동일", "📱"),
    FORCE("무조건 알림", "🔥");

    val display: String get() = "$emoji $label"
}
