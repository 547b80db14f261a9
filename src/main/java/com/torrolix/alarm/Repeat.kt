/*
 * Maps repeat text, English or Korean and in any case, to a Repeat. Anything unknown or null
 * becomes ONCE.
 */
package com.torrolix.alarm

enum class Repeat(val label: String) {
    ONCE("1회"), DAILY("매일"), WEEKLY("매주"), MONTHLY("매월");

    companion object {
        fun parse(s: String?) = when (s?.trim()?.lowercase()) {
            "daily", "매일" -> DAILY
            "weekly", "매주" -> WEEKLY
            "monthly", "매월" -> MONTHLY
            else -> ONCE
        }
    }
}
