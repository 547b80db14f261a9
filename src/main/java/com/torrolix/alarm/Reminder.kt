/*
 * Holds one scheduled alarm and works out its next ring time, its list label and its JSON form.
 * nextTrigger branches on repeat. days() supplies the weekday set to both nextTrigger and
 * scheduleText, and uses firstAt's own weekday when none is stored. toJson and fromJson use the
 * same keys and store the enums by name.
 */
package com.torrolix.alarm

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 예약 알람 한 건. firstAt = 처음 울릴 시각(epoch ms), weekdays = Calendar 요일 번호(일=1 … 토=7).
 */
data class Reminder(
    val id: String,
    val title: String,
    val firstAt: Long,
    val repeat: Repeat,
    val weekdays: Set<Int>,
    val mode: AlarmMode,
    var enabled: Boolean = true,
) {
    /** now 이후 다음에 울릴 시각. 이미 지난 1회 알람이면 null. */
    fun nextTrigger(now: Long = System.currentTimeMillis()): Long? {
        if (repeat == Repeat.ONCE) return firstAt.takeIf { it > now }
        val first = Calendar.getInstance().apply { timeInMillis = firstAt }
        // 매월은 처음 시각에서 k달씩 더해 본다 (31일 → 짧은 달은 그 달 말일).
        if (repeat == Repeat.MONTHLY) {
            var k = 0
            while (true) {
                // Each try adds k months to a fresh clone of the first time, not to the previous
                // result, so a start on the 31st gives Feb 28 or 29 and then Mar 31 again. For
                // example, with first Jan 31 and now Feb 10, k = 0 is past and k = 1 returns the
                // Feb date.
                val c = (first.clone() as Calendar).apply { add(Calendar.MONTH, k++) }
                if (c.timeInMillis > now) return c.timeInMillis
            }
        }
        // 매일·매주: 오늘(또는 처음 날) 같은 시:분부터 하루씩 넘기며 찾는다.
        val days = days()
        val c = Calendar.getInstance().apply {
            // Starts on the day of whichever is later, now or firstAt, and copies only firstAt's
            // hour and minute, with seconds and milliseconds zeroed.
            timeInMillis = maxOf(now, firstAt)
            set(Calendar.HOUR_OF_DAY, first.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, first.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Eight steps cover today and the next seven days, so every weekday is reached once; null
        // comes back only when days() holds no value from 1 to 7.
        for (i in 0 until 8) {
            if (c.timeInMillis > now && c.timeInMillis >= firstAt &&
                (repeat == Repeat.DAILY || c.get(Calendar.DAY_OF_WEEK) in days)) return c.timeInMillis
            c.add(Calendar.DAY_OF_MONTH, 1)
        }
        return null
    }

    /** 울리는 요일. 지정이 없으면 처음 날의 요일. */
    private fun days(): Set<Int> =
        weekdays.ifEmpty { setOf(Calendar.getInstance().apply { timeInMillis = firstAt }.get(Calendar.DAY_OF_WEEK)) }

    /** 목록에 보이는 일정 — 예: "매주 월·수 오후 3:20", "매월 16일 오전 9:00". */
    fun scheduleText(): String {
        val time = SimpleDateFormat("a h:mm", Locale.KOREA).format(firstAt)
        return when (repeat) {
            Repeat.ONCE -> SimpleDateFormat("M월 d일 (E) ", Locale.KOREA).format(firstAt) + time
            Repeat.DAILY -> "매일 $time"
            Repeat.WEEKLY -> "매주 " + days().sorted().joinToString("·") { DAY_NAMES.getOrElse(it - 1) { "?" } } + " $time"
            Repeat.MONTHLY -> "매월 " + SimpleDateFormat("d일 ", Locale.KOREA).format(firstAt) + time
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("firstAt", firstAt).put("repeat", repeat.name)
        .put("weekdays", JSONArray(weekdays.sorted())).put("mode", mode.name).put("enabled", enabled)

    companion object {
        private val DAY_NAMES = listOf("일", "월", "화", "수", "목", "금", "토")

        // Missing weekdays give an empty set, an unknown repeat becomes ONCE, an unknown mode
        // becomes FOLLOW_PHONE and a missing enabled becomes true; an absent id, title or firstAt
        // makes the get calls throw JSONException.
        fun fromJson(o: JSONObject): Reminder {
            val wd = o.optJSONArray("weekdays") ?: JSONArray()
            return Reminder(
                id = o.getString("id"),
                title = o.getString("title"),
                firstAt = o.getLong("firstAt"),
                repeat = runCatching { Repeat.valueOf(o.getString("repeat")) }.getOrDefault(Repeat.ONCE),
                weekdays = (0 until wd.length()).map { wd.getInt(it) }.toSet(),
                mode = runCatching { AlarmMode.valueOf(o.getString("mode")) }.getOrDefault(AlarmMode.FOLLOW_PHONE),
                enabled = o.optBoolean("enabled", true),
            )
        }
    }
}
