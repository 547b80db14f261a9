/*
 * Keeps reminders as a JSON array in private SharedPreferences and mirrors each one into an
 * AlarmManager alarm that broadcasts to ReminderReceiver. Every change reloads the whole list,
 * rewrites it through saveAll, and then schedules or cancels the affected alarm. saveAll also
 * broadcasts ACTION_CHANGED to this package only. fromPush turns a push data map into a reminder
 * and stores it the same way.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Locale

/** 알림 저장 + AlarmManager 예약 (기기 내부 관리). */
object ReminderStore {
    const val ACTION_CHANGED = "com.torrolix.alarm.REMINDERS_CHANGED"
    private const val TAG = "InderReminder"
    private const val FILE = "inder_reminders"
    private const val KEY = "list"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun all(ctx: Context): List<Reminder> {
        // Missing or corrupt stored JSON yields an empty list instead of an exception. Unreadable
        // entries are dropped one by one, and reminders with no next trigger sort last.
        val arr = runCatching { JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]") }
            .getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull {
            runCatching { Reminder.fromJson(arr.getJSONObject(it)) }.getOrNull()
        }.sortedBy { it.nextTrigger() ?: Long.MAX_VALUE }
    }

    fun get(ctx: Context, id: String) = all(ctx).firstOrNull { it.id == id }

    private fun saveAll(ctx: Context, list: List<Reminder>) {
        val arr = JSONArray().apply { list.forEach { put(it.toJson()) } }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
        // 변경을 앱 내부로 브로드캐스트
        ctx.sendBroadcast(
            Intent(ACTION_CHANGED).setPackage(ctx.packageName)
        )
    }

    fun upsert(ctx: Context, r: Reminder) {
        // Removing any entry with the same id before appending keeps ids unique, so this both
        // inserts and replaces.
        val list = all(ctx).filter { it.id != r.id } + r
        saveAll(ctx, list)
        schedule(ctx, r)
    }

    fun remove(ctx: Context, id: String) {
        cancel(ctx, id)
        saveAll(ctx, all(ctx).filter { it.id != id })
    }

    fun setEnabled(ctx: Context, id: String, on: Boolean) {
        get(ctx, id)?.let {
            // The flag is changed on a freshly loaded copy. upsert then reschedules it, and
            // turning it off cancels the alarm.
            it.enabled = on
            upsert(ctx, it)
        }
    }

    /** 전체 재예약 */
    fun rescheduleAll(ctx: Context) = all(ctx).forEach { schedule(ctx, it) }

    /** 정확 알람 예약이 가능한지 (Android 12+ 에서 권한 필요) */
    fun canScheduleExact(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
    }

    private fun pending(ctx: Context, id: String): PendingIntent {
        val intent = Intent(ctx, ReminderReceiver::class.java)
            .setAction("com.torrolix.alarm.REMINDER_FIRE")
            .putExtra("id", id)
        return PendingIntent.getBroadcast(
            ctx, id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun schedule(ctx: Context, r: Reminder) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pending(ctx, r.id)
        // Disabled reminders, and those with no next trigger time, have their alarm cancelled
        // instead of set.
        val trigger = if (r.enabled) r.nextTrigger() else null
        if (trigger == null) {
            am.cancel(pi); return
        }
        try {
            // AlarmClock 은 Doze 에서도 정시 발화하고 status bar 아이콘으로 보임
            val show = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.setAlarmClock(AlarmManager.AlarmClockInfo(trigger, show), pi)
            android.util.Log.d(
                TAG, "scheduled '${r.title}' at " +
                    SimpleDateFormat("MM/dd HH:mm", Locale.KOREA).format(trigger)
            )
        } catch (e: SecurityException) {
            // 정확 알람 권한이 없는 기기: 근사 알람(약간 지연 가능)으로 등록
            android.util.Log.w(TAG, "정확한 알람 권한 없음 — 근사 알람으로 등록: ${e.message}")
            // This uses the same trigger and PendingIntent, so it still replaces any earlier alarm
            // for this id.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi)
        }
    }

    fun cancel(ctx: Context, id: String) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(ctx, id))
    }

    // ── 푸시 페이로드로 알림 추가 ──
    /**
     * 푸시 data 맵으로 알림 추가/갱신.
     * 필드: title(필수), at(필수, epoch 초/ms 또는 "yyyy-MM-dd HH:mm" 등),
     *       repeat(once|daily|weekly|monthly), weekdays("0,2,4"), mode(vibrate|silent|force), id(선택-있으면 갱신)
     */
    fun fromPush(ctx: Context, data: Map<String, String>): Reminder? {
        // A missing or blank title, or an unparseable at, makes the push ignored: it returns null
        // and stores nothing.
        val title = data["title"]?.trim().takeUnless { it.isNullOrBlank() } ?: return null
        val at = parseAt(data["at"]) ?: return null
        val repeat = Repeat.parse(data["repeat"])
        // Non-numeric items are skipped, so "0, x,4" gives {0, 4}. No range check is applied.
        val weekdays = data["weekdays"]?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.toSet()
            ?: emptySet()
        val mode = when (data["mode"]?.trim()?.lowercase()) {
            "vibrate", "진동" -> AlarmMode.VIBRATE
            "silent", "무음" -> AlarmMode.SILENT
            "force", "무조건", "무조건 알림" -> AlarmMode.FORCE
            else -> AlarmMode.FOLLOW_PHONE
        }
        // A push without an id always creates a new reminder. A push with one replaces the stored
        // entry.
        val id = data["id"]?.trim().takeUnless { it.isNullOrBlank() } ?: java.util.UUID.randomUUID().toString()
        val r = Reminder(id, title, at, repeat, weekdays, mode)
        upsert(ctx, r)
        return r
    }

    /** 여러 포맷의 시각 문자열 → epoch ms */
    private fun parseAt(s: String?): Long? {
        val v = s?.trim() ?: return null
        // Values below 10^10 count as seconds, so 1700000000 becomes 1700000000000 ms.
        // 1700000000000 is kept as milliseconds.
        v.toLongOrNull()?.let { return if (it < 10_000_000_000L) it * 1000 else it } // 초→ms 보정
        val fmts = listOf("yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")
        for (f in fmts) {
            try {
                // Patterns are tried in order and the first to parse wins. parse reads only a
                // prefix, so a string with seconds matches the first pattern and its seconds are
                // dropped. Times are read in the default time zone.
                return SimpleDateFormat(f, Locale.KOREA).parse(v)?.time
            } catch (e: Throwable) {}
        }
        return null
    }
}
