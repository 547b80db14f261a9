/*
 * Handles the broadcast for a due reminder. It looks up the reminder by its "id" extra and starts
 * AlarmService with its title, the current time and its mode. It then disables a one-off reminder
 * or reschedules a repeating one.
 */
package com.torrolix.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Locale

/** 예약된 시각이 되면 알람을 울린다. 단발은 1회 후 자동 해제. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing id, an unknown id or a disabled reminder returns without ringing.
        val id = intent.getStringExtra("id") ?: return
        val r = ReminderStore.get(ctx, id) ?: return
        if (!r.enabled) return

        val time = SimpleDateFormat("M월 d일 (E) HH:mm", Locale.KOREA).format(System.currentTimeMillis())
        AlarmService.start(ctx, r.title, "예약 알람", "", "", time, r.mode)

        // The one-off is saved as disabled, so a later broadcast for it stops at the enabled
        // check.
        if (r.repeat == Repeat.ONCE) {
            r.enabled = false
            ReminderStore.upsert(ctx, r)
        } else {
            // 반복 알람은 다음 주기로 재예약
            ReminderStore.schedule(ctx, r)
        }
    }
}
