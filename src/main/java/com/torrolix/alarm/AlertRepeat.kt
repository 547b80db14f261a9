package com.torrolix.alarm

/** 가격 알람 반복: 한번만 / 매번. */
enum class AlertRepeat(val id: String, val label: String) {
    ONCE("once", "한번만"),
    EVERY("every", "매번");

    companion object {
        // 모르는 값은 ONCE
        fun byId(id: String?): AlertRepeat = entries.firstOrNull { it.id == id } ?: ONCE
    }
}
