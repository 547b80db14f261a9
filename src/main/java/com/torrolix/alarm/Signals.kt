/*
 * Fixed registry of signals that both the settings screen and push handling look up by id. A
 * signal's group decides which settings screen lists it. Signals with hasTimeframes false get a
 * single on/off switch, and they arrive as a banner unless their mode is FORCE.
 */
package com.torrolix.alarm

/**
 * 시그널 정의 목록. 설정 화면 카드와 푸시 처리에서 id 로 찾아 쓴다.
 */
object Signals {

    const val GROUP_TV = "스톱캐스트"
    const val GROUP_WEATHER = "일기예보"

    /**
     * List order is the card order on the settings screen.
     */
    val ALL: List<Signal> = listOf(
        // ── 스톱캐스트 신호 ──
        Signal("괴리율", group = GROUP_TV),
        Signal("다이버전스", group = GROUP_TV),
        Signal("거래량", group = GROUP_TV),

        // ── 일기예보 신호 (타임프레임 없음, id = 푸시 signal 값) ──
        Signal("BUY_ALERT", "장기 상승 전환", GROUP_WEATHER, hasTimeframes = false),
        Signal("SELL_ALERT", "장기 하락 전환", GROUP_WEATHER, hasTimeframes = false),
        // 하이킨 추세전환
        Signal("12", "하이킨 양봉 전환", GROUP_WEATHER, hasTimeframes = false),
        Signal("22", "하이킨 음봉 전환", GROUP_WEATHER, hasTimeframes = false),
        Signal("1", "일봉 상승추세 마감", GROUP_WEATHER, hasTimeframes = false),
        Signal("2", "일봉 하락추세 마감", GROUP_WEATHER, hasTimeframes = false),
        Signal("3", "전고점 상승돌파 시도", GROUP_WEATHER, hasTimeframes = false),
        Signal("4", "전저점 하락이탈 시도", GROUP_WEATHER, hasTimeframes = false),
        Signal("4_1", "단기 상승추세 진행중", GROUP_WEATHER, hasTimeframes = false),
        Signal("4_2", "단기 하락추세 진행중", GROUP_WEATHER, hasTimeframes = false),
        Signal("A_1", "상승 거래량 발생", GROUP_WEATHER, hasTimeframes = false),
        Signal("A_2", "하락 거래량 발생", GROUP_WEATHER, hasTimeframes = false),
        Signal("B", "거래량 소강", GROUP_WEATHER, hasTimeframes = false),
    )

    /**
     * Exact, case-sensitive linear match. Returns null for ids not listed, and the push handler
     * then skips the per-signal switch check.
     */
    fun find(id: String): Signal? = ALL.firstOrNull { it.id == id }
    /**
     * Falls back to the raw id, so an unlisted signal still shows readable text.
     */
    fun label(id: String): String = find(id)?.label ?: id
}
