/*
 * Builds and shows a modal editor for a Reminder, either blank or prefilled from an existing one.
 * A single Calendar holds the chosen date and time; the date and time pickers change it and then
 * refresh the two button labels. Repeat and mode buttons are created from their enum entries, and
 * maps from generated view ids lead back to the enum values. The weekday row is visible while
 * weekly is checked. The positive button checks the input, upserts the reminder through
 * ReminderStore, dismisses the dialog and then calls onSaved.
 */
package com.torrolix.alarm

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/** 예약 알람 추가/수정 다이얼로그. */
object ReminderDialog {

    fun show(ctx: Context, existing: Reminder? = null, onSaved: () -> Unit) {
        val v = LayoutInflater.from(ctx).inflate(R.layout.dialog_reminder, null)
        val etTitle = v.findViewById<TextInputEditText>(R.id.etTitle)
        val btnDate = v.findViewById<MaterialButton>(R.id.btnDate)
        val btnTime = v.findViewById<MaterialButton>(R.id.btnTime)
        val repeatGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val weekdayRow = v.findViewById<LinearLayout>(R.id.weekdayRow)
        val modeGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val tvModeName = v.findViewById<TextView>(R.id.tvModeName)

        val cal = Calendar.getInstance()
        // A new reminder starts one hour from now (60 * 60_000 = 3,600,000 ms). Seconds and
        // milliseconds are zeroed so firstAt falls on a whole minute.
        cal.timeInMillis = existing?.firstAt ?: (System.currentTimeMillis() + 60 * 60_000)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)

        existing?.let { etTitle.setText(it.title) }
        fun refreshButtons() {
            // Both labels read the shared cal, so this runs after every change to it. Locale.KOREA
            // renders the weekday and AM/PM in Korean.
            btnDate.text = SimpleDateFormat("yyyy.M.d (E)", Locale.KOREA).format(cal.time)
            btnTime.text = SimpleDateFormat("a h:mm", Locale.KOREA).format(cal.time)
        }
        refreshButtons()

        btnDate.setOnClickListener {
            // The picker's month is zero-based like Calendar's, so m goes straight in. Hour and
            // minute are kept.
            DatePickerDialog(ctx, { _, y, m, d -> cal.set(y, m, d); refreshButtons() },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
        btnTime.setOnClickListener {
            // With false the picker shows a 12-hour clock, but h still arrives as 0–23, which
            // suits HOUR_OF_DAY.
            TimePickerDialog(ctx, { _, h, min -> cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min); refreshButtons() },
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show()
        }

        // 반복 토글
        val repeatIds = mutableMapOf<Int, Repeat>()
        for (r in Repeat.entries) {
            // Each button gets a generated id that becomes its key in repeatIds, so
            // checkedButtonId maps back to a Repeat.
            val b = LayoutInflater.from(ctx).inflate(R.layout.item_mode_button, repeatGroup, false) as MaterialButton
            b.id = View.generateViewId(); b.text = r.label
            repeatIds[b.id] = r
            repeatGroup.addView(b)
        }
        // Every Repeat entry has a button, so this lookup finds the existing repeat, or ONCE for a
        // new reminder.
        repeatGroup.check(repeatIds.entries.first { it.value == (existing?.repeat ?: Repeat.ONCE) }.key)

        // 요일 칩 (일~토 = Calendar.SUNDAY..SATURDAY)
        val dayNames = listOf("일", "월", "화", "수", "목", "금", "토") // index0 = Calendar.SUNDAY
        val dayButtons = mutableListOf<MaterialButton>()
        // SUNDAY..SATURDAY is 1..7, so dow - 1 indexes dayNames; MONDAY = 2 gives index 1. The
        // save handler relies on this order when it turns list index i back into SUNDAY + i.
        for (dow in Calendar.SUNDAY..Calendar.SATURDAY) {
            val b = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = dayNames[dow - 1]; isCheckable = true
                textSize = 12f; minWidth = 0; minimumWidth = 0; insetTop = 0; insetBottom = 0
                setPadding(0, 0, 0, 0)
                // Zero width with weight 1 gives the seven chips equal shares of the row.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                isChecked = existing?.weekdays?.contains(dow) == true
            }
            weekdayRow.addView(b)
            dayButtons.add(b)
        }
        fun syncWeekdayVisibility() {
            weekdayRow.visibility =
                if (repeatIds[repeatGroup.checkedButtonId] == Repeat.WEEKLY) View.VISIBLE else View.GONE
        }
        syncWeekdayVisibility()
        // This fires on both check and uncheck, and each time it re-reads checkedButtonId.
        repeatGroup.addOnButtonCheckedListener { _, _, _ -> syncWeekdayVisibility() }

        // 모드
        val modeIds = mutableMapOf<Int, AlarmMode>()
        for (m in AlarmMode.entries) {
            val b = LayoutInflater.from(ctx).inflate(R.layout.item_mode_button, modeGroup, false) as MaterialButton
            b.id = View.generateViewId(); b.text = m.emoji; b.contentDescription = m.label
            modeIds[b.id] = m
            modeGroup.addView(b)
        }
        val initialMode = existing?.mode ?: AlarmMode.FOLLOW_PHONE
        tvModeName.text = initialMode.display
        modeGroup.check(modeIds.entries.first { it.value == initialMode }.key)
        // Only the newly checked button updates the label. The uncheck event from the previous
        // button is ignored.
        modeGroup.addOnButtonCheckedListener { _, id, checked ->
            if (checked) modeIds[id]?.let { tvModeName.text = it.display }
        }

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(if (existing == null) "예약 알람 추가" else "예약 알람 수정")
            .setView(v)
            .setNegativeButton("취소", null)
            .setPositiveButton("저장", null)  // click은 아래서 직접 — 확인에 걸리면 창이 열린 채 남는다
            .show()
        // getButton returns the button only after show(), so the listener is attached here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val title = etTitle.text?.toString()?.trim().orEmpty()
                // Each failed check shows a toast and returns early, which leaves the dialog open.
                if (title.isEmpty()) { Toast.makeText(ctx, "제목을 입력하세요", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                // If no repeat button is checked, the reminder falls back to ONCE.
                val repeat = repeatIds[repeatGroup.checkedButtonId] ?: Repeat.ONCE
                val weekdays = dayButtons.mapIndexedNotNull { i, b -> if (b.isChecked) Calendar.SUNDAY + i else null }.toSet()
                if (repeat == Repeat.WEEKLY && weekdays.isEmpty()) { Toast.makeText(ctx, "요일을 하나 이상 고르세요", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                // Only one-off reminders are rejected for a time that has passed; repeating ones
                // keep whatever firstAt was picked.
                if (repeat == Repeat.ONCE && cal.timeInMillis <= System.currentTimeMillis()) {
                    Toast.makeText(ctx, "이미 지난 시각이에요", Toast.LENGTH_SHORT).show(); return@setOnClickListener
                }
                // When editing, the existing id is kept so upsert replaces that record. Saving
                // always sets enabled back to true.
                val r = Reminder(
                    id = existing?.id ?: UUID.randomUUID().toString(),
                    title = title, firstAt = cal.timeInMillis, repeat = repeat, weekdays = weekdays,
                    mode = modeIds[modeGroup.checkedButtonId] ?: AlarmMode.FOLLOW_PHONE,
                    enabled = true,
                )
                ReminderStore.upsert(ctx, r)
                dialog.dismiss(); onSaved()
            }
    }
}
