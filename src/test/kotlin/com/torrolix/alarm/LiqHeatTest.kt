/*
 * Follows the data tab's heat-map button to LiqHeatActivity and checks that its WebView loads the
 * stub liquidation host. The page is then fetched directly to confirm its content.
 */
package com.torrolix.alarm

import android.webkit.WebView
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** 청산 히트맵 버튼 → LiqHeatActivity 의 WebView 가 청산 호스트의 페이지를 연다. */
class LiqHeatTest : StubHarness() {
    @Test
    fun heatMapPageOpensFromDataTab() {
        launch()
        tab(R.id.nav_data)
        click(R.id.btnLiqHeat)
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(LiqHeatActivity::class.java.name, intent.component!!.className)
        val heat = Robolectric.buildActivity(LiqHeatActivity::class.java, intent).setup().get()
        // The WebView is read as the first child of android.R.id.content.
        val web = heat.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("http://127.0.0.1:5023/", url)
        val page = URL(url).readText()
        assertTrue(page, page.contains("청산 히트맵") && page.contains("현재가 65,000"))
    }
}
