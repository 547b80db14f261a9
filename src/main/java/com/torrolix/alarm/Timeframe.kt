/*
 * Maps chart timeframe codes to five frames: the lookup trims and uppercases the input, checks it
 * against each frame's codes, and returns the first match or null.
 */
package com.torrolix.alarm

/** 지원 프레임과 트뷰 표기 코드 */
enum class Timeframe(val label: String, val tvCodes: Set<String>) {
    D1("1일", setOf("1D", "D", "1440")),
    H4("4시간", setOf("240", "4H")),
    H1("1시간", setOf("60", "1H")),
    M15("15분", setOf("15", "15M")),
    M5("5분", setOf("5", "5M"));

    companion object {
        fun fromTv(code: String?): Timeframe? {
            val c = code?.trim()?.uppercase() ?: return null
            return entries.firstOrNull { c in it.tvCodes.map { t -> t.uppercase() } }
        }
    }
}
