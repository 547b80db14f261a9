/*
 * Tests scheduled reminders in two ways: through the screen, with Robolectric's shadow
 * AlarmManager recording what gets scheduled, and by calling nextTrigger directly at fixed
 * calendar times. The screen test covers a save refused for lack of a title, a daily reminder that
 * is stored, listed and scheduled, switching it off and on, and a past one-off reminder that
 * cannot be turned back on. The second test pins each Repeat rule, including a monthly reminder on
 * the 31st.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** 예약 알람: 추가·목록·스위치·삭제와 AlarmManager 예약, 그리고 다음 시각 계산. */
class ReminderTest : StubHarness() {
    /**
     * The shadow records alarms set on the system service instead of firing them.
     */
    private fun alarms() = shadowOf(act.getSystemService(AlarmManager::class.java))

    @Test
    fun addSwitchDeleteThroughTheScreen() {
        launch()
        click(R.id.btnAddReminder)
        val d = dialog()
        // Saving with no title must toast, store nothing and keep the dialog open.
        save(d)
        assertEquals("제목을 입력하세요", toast())
        assertTrue(ReminderStore.all(act).isEmpty())
        assertTrue(d.isShowing) // 입력한 창은 그대로 남는다

        d.findViewById<TextInputEditText>(R.id.etTitle)!!.setText("물타기 점검")
        pick(d.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)!!, "매일")
        save(d)
        assertFalse(d.isShowing)
        val r = ReminderStore.all(act).single()
        assertEquals(Repeat.DAILY, r.repeat)
        val row = rows(R.id.reminderRows).single()
        assertEquals("물타기 점검", row.txt(R.id.tvTitle))
        // No mode was chosen, so the row shows the FOLLOW_PHONE display name after the schedule
        // text.
        assertEquals("${r.scheduleText()} · ${AlarmMode.FOLLOW_PHONE.display}", row.txt(R.id.tvWhen))
        assertTrue(row.txt(R.id.tvWhen).startsWith("매일 "))
        assertEquals(r.nextTrigger(), alarms().peekNextScheduledAlarm()!!.triggerAtTime)

        // Switching off must store enabled as false and leave no alarm scheduled.
        row.findViewById<MaterialSwitch>(R.id.swEnabled).performClick()
        assertFalse(ReminderStore.get(act, r.id)!!.enabled)
        assertNull(alarms().peekNextScheduledAlarm())
        rows(R.id.reminderRows).single().findViewById<MaterialSwitch>(R.id.swEnabled).performClick()
        assertTrue(ReminderStore.get(act, r.id)!!.enabled)

        // 이미 지난 1회 알람은 다시 켤 수 없다
        ReminderStore.upsert(act, Reminder("old", "지난 알람", System.currentTimeMillis() - 60_000,
            Repeat.ONCE, emptySet(), AlarmMode.VIBRATE, enabled = false))
        // The store was changed outside the screen, so the wait polls until the list shows the
        // second row.
        waitUntil("목록 갱신") { rows(R.id.reminderRows).size == 2 }
        val past = rows(R.id.reminderRows).first { it.txt(R.id.tvTitle) == "지난 알람" }
        // Turning on a past one-off reminder toasts, and both the switch and the stored flag stay
        // off.
        past.findViewById<MaterialSwitch>(R.id.swEnabled).performClick()
        assertEquals("지난 알람이에요. 눌러서 시각을 바꾸세요", toast())
        assertFalse(past.findViewById<MaterialSwitch>(R.id.swEnabled).isChecked)
        assertFalse(ReminderStore.get(act, "old")!!.enabled)

        past.findViewById<android.view.View>(R.id.btnDelete).performClick()
        assertEquals(listOf("물타기 점검"), rows(R.id.reminderRows).map { it.txt(R.id.tvTitle) })
        assertEquals(android.view.View.GONE, act.findViewById<android.view.View>(R.id.tvNoReminder).visibility)
    }

    /**
     * clear() zeroes seconds and milliseconds so results compare exactly; months are the
     * zero-based Calendar constants.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int, min: Int) =
        Calendar.getInstance().apply { clear(); set(y, m, d, h, min) }.timeInMillis

    @Test
    fun nextTriggerFollowsRepeat() {
        val first = at(2027, Calendar.JANUARY, 31, 9, 0)  // 일요일
        val now = at(2027, Calendar.FEBRUARY, 3, 12, 0)   // 수요일 낮
        fun r(rep: Repeat, days: Set<Int> = emptySet()) = Reminder("x", "t", first, rep, days, AlarmMode.SILENT)
        // A one-off reminder gives null once its time has passed, and its own time before that.
        assertNull(r(Repeat.ONCE).nextTrigger(now))
        assertEquals(first, r(Repeat.ONCE).nextTrigger(first - 1))
        // At noon on Wednesday, 9:00 that day is already past, so the daily reminder next fires on
        // Thursday.
        assertEquals(at(2027, Calendar.FEBRUARY, 4, 9, 0), r(Repeat.DAILY).nextTrigger(now))
        assertEquals(first, r(Repeat.DAILY).nextTrigger(first - 1))
        // 매주 월·금 → 수요일 다음은 금요일
        assertEquals(at(2027, Calendar.FEBRUARY, 5, 9, 0),
            r(Repeat.WEEKLY, setOf(Calendar.MONDAY, Calendar.FRIDAY)).nextTrigger(now))
        // 요일 없는 매주(푸시로 온 것)는 처음 날의 요일로 보인다
        assertEquals("매주 일 오전 9:00", r(Repeat.WEEKLY).scheduleText())
        // 31일 매월 → 2월은 말일, 3월은 다시 31일
        assertEquals(at(2027, Calendar.FEBRUARY, 28, 9, 0), r(Repeat.MONTHLY).nextTrigger(now))
        // From March 1 the day goes back to the 31st, not the 28th used in February.
        assertEquals(at(2027, Calendar.MARCH, 31, 9, 0), r(Repeat.MONTHLY).nextTrigger(at(2027, Calendar.MARCH, 1, 0, 0)))
    }
}
