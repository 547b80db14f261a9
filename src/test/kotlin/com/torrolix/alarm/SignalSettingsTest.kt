/*
 * Opens the signal settings screen from two main-screen buttons and checks its cards and stored
 * preferences. Stopcast cards have one switch per Timeframe and a mode group, while weather cards
 * have a single on switch. Every click is checked in Prefs at once.
 */
package com.torrolix.alarm

import android.view.View
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** 스톱캐스트·일기예보 설정 화면 — 그룹별 카드, 타임프레임/단일 스위치와 모드 저장. */
class SignalSettingsTest : StubHarness() {
    private fun open(button: Int): SignalSettingsActivity {
        launch()
        click(button)
        // Robolectric only records started activities, so the intent is read from the shadow and
        // the screen is built from it by hand.
        val i = shadowOf(act).nextStartedActivity
        return Robolectric.buildActivity(SignalSettingsActivity::class.java, i).setup().get()
    }

    private fun cards(s: SignalSettingsActivity) = s.findViewById<LinearLayout>(R.id.signalCards)
        .let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    @Test
    fun stopcastCardsSaveTimeframesAndMode() {
        val s = open(R.id.btnSignalSettings)
        val cards = cards(s)
        assertEquals(listOf("괴리율", "다이버전스", "거래량"), cards.map { it.txt(R.id.tvSignalName) })
        val tfRow = cards[0].findViewById<LinearLayout>(R.id.tfRow)
        assertEquals(Timeframe.entries.map { it.label }, (0 until tfRow.childCount).map { (tfRow.getChildAt(it) as MaterialSwitch).text })
        // Clicks the switch at H4's position; afterwards H4 must be disabled in Prefs for that
        // signal.
        tfRow.getChildAt(Timeframe.H4.ordinal).performClick()
        assertFalse(Prefs.isEnabled(s, "괴리율", Timeframe.H4))
        // Mode buttons are labelled by emoji, and the choice must reach both Prefs and the card's
        // mode name.
        pick(cards[0].findViewById<MaterialButtonToggleGroup>(R.id.modeGroup), AlarmMode.FORCE.emoji)
        assertEquals(AlarmMode.FORCE, Prefs.mode(s, "괴리율"))
        assertEquals(AlarmMode.FORCE.display, cards[0].txt(R.id.tvModeName))
    }

    @Test
    fun weatherCardsUseOneSwitch() {
        val s = open(R.id.btnWeatherSettings)
        val cards = cards(s)
        assertEquals(Signals.ALL.filter { it.group == Signals.GROUP_WEATHER }.map { it.label }, cards.map { it.txt(R.id.tvSignalName) })
        val sw = cards[0].findViewById<MaterialSwitch>(R.id.swSignalOn)
        assertEquals(View.VISIBLE, sw.visibility)
        assertEquals(View.GONE, cards[0].findViewById<View>(R.id.tfRow).visibility)
        sw.performClick()
        // The first weather card's switch is stored under BUY_ALERT.
        assertFalse(Prefs.isSignalOn(s, "BUY_ALERT"))
    }
}
