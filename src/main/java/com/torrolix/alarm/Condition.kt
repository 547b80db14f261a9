package com.torrolix.alarm

/** 가격 알람 조건: 설정가 이상/이하 도달. */
enum class Condition(val id: String, val label: String) {
    ABOVE("above", "이상"),
    BELOW("below", "이하");

    companion object {
        // 모르는 값은 ABOVE
        fun byId(id: String?): Condition = entries.firstOrNull { it.id == id } ?: ABOVE
    }
}
