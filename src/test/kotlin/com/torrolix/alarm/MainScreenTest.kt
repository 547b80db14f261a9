/*
 * Checks the main screen's shell: which tab container each bottom-nav item and the settings button
 * show, the chart following the symbol and interval buttons, copying the push token, and the
 * settings status lines and ticker switches. shown() lists the visible tab containers, so each
 * step asserts that exactly one is showing.
 */
package com.torrolix.alarm

import android.Manifest
import android.content.ClipboardManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** 탭 전환, 차트, 토큰 복사, 설정 탭. */
class MainScreenTest : StubHarness() {
    private val tabs = listOf(R.id.alarmTab, R.id.kimchiTab, R.id.dataTab, R.id.chatTab, R.id.portfolioTab, R.id.settingsTab)
    private fun shown() = tabs.filter { act.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun tabsSwitchAndSettingsComesBack() {
        launch()
        assertEquals(listOf(R.id.alarmTab), shown())
        val nav = mapOf(R.id.nav_kimchi to R.id.kimchiTab, R.id.nav_data to R.id.dataTab,
            R.id.nav_chat to R.id.chatTab, R.id.nav_portfolio to R.id.portfolioTab, R.id.nav_alarm to R.id.alarmTab)
        // Each nav item shows only its own container; alarm comes last in the map, so the loop
        // ends on the start tab.
        for ((item, view) in nav) { tab(item); assertEquals(listOf(view), shown()) }
        click(R.id.btnSettings)
        assertEquals(listOf(R.id.settingsTab), shown())
        tab(R.id.nav_data)
        click(R.id.btnSettings)
        click(R.id.btnSettingsBack)
        // Back from settings returns to the alarm tab and reselects its nav item, even when
        // settings was opened from the data tab.
        assertEquals(listOf(R.id.alarmTab), shown())
        assertEquals(R.id.nav_alarm, act.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId)
    }

    /**
     * The chart is written with loadDataWithBaseURL, so the generated HTML is read back from the
     * WebView's shadow.
     */
    private fun page() = shadowOf(act.findViewById<WebView>(R.id.chartWeb)).lastLoadDataWithBaseURL.data
    private fun press(box: Int, label: String) =
        rows(box).map { it as Button }.first { it.text == label }.performClick()

    @Test
    fun chartFollowsSymbolAndIntervalButtons() {
        launch()
        assertTrue(page().contains("symbol:\"BYBIT:BTCUSDT.P\"") && page().contains("interval:\"240\""))
        press(R.id.chartSymbols, "ETH")
        press(R.id.chartIntervals, Timeframe.H1.label)
        // The H1 button yields interval 60 and ETH gives the matching symbol; the symbol buttons
        // act as a single choice.
        assertTrue(page().contains("symbol:\"BYBIT:ETHUSDT.P\"") && page().contains("interval:\"60\""))
        assertEquals(listOf(false, true), rows(R.id.chartSymbols).map { (it as MaterialButton).isChecked })

        click(R.id.btnAddTicker)
        dialog().window!!.decorView.first(android.widget.EditText::class.java)!!.setText("sol")
        save()
        // A newly added ticker also gets a chart button.
        waitUntil("SOL 차트 버튼") { rows(R.id.chartSymbols).map { (it as Button).text } == listOf("BTC", "ETH", "SOL") }
    }

    @Test
    fun tokenCopiesOrHints() {
        launch()
        val tok = Prefs.token(act)!!
        click(R.id.btnSettings)
        // The token is shown cut to 24 characters plus an ellipsis, while copying puts the full
        // token on the clipboard.
        assertEquals(tok.take(24) + "…", txt(R.id.tvToken))
        click(R.id.btnCopyToken)
        val cb = act.getSystemService(ClipboardManager::class.java)
        assertEquals(tok, cb.primaryClip!!.getItemAt(0).text.toString())

        // Removing the stored token makes the copy button show a hint instead.
        act.getSharedPreferences("inder_prefs", 0).edit().remove("fcm_token").commit()
        click(R.id.btnCopyToken)
        assertEquals("아직 토큰이 없어요. 잠시 후 다시 시도하세요.", toast())
    }

    @Test
    fun settingsTabShowsStatusAndSavesTickerSwitch() {
        launch()
        click(R.id.btnSettings)
        assertEquals("✕ 알림 권한", txt(R.id.tvNotif))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.btnNotif).visibility)
        assertTrue(txt(R.id.tvVolume).startsWith("알람 볼륨  "))
        assertEquals("아직 받은 시그널이 없어요", txt(R.id.tvLast))

        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Prefs.setLastSignal(act, "괴리율 · 4시간 · BTCUSDT")
        // Reopening settings refreshes the permission line and the last-signal line.
        tab(R.id.nav_alarm); click(R.id.btnSettings)
        assertEquals("✓ 알림 권한", txt(R.id.tvNotif))
        assertEquals(View.GONE, act.findViewById<View>(R.id.btnNotif).visibility)
        assertEquals("괴리율 · 4시간 · BTCUSDT", txt(R.id.tvLast))

        val toggles = act.findViewById<LinearLayout>(R.id.tickerToggles)
        assertEquals(2, toggles.childCount)
        // The second toggle is ETH's; switching it off leaves BTC on.
        toggles.getChildAt(1).performClick()
        assertFalse(Prefs.isTickerEnabled(act, "ETH"))
        assertTrue(Prefs.isTickerEnabled(act, "BTC"))
    }
}
