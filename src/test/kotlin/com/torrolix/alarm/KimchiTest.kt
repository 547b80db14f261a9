/*
 * Tests the kimchi-premium tab against stub server rows. It covers premiums for the chosen
 * exchange pair, switching the won-side exchange, adding an alert by tapping a coin, adding and
 * removing coins, and switching and deleting an alert. The premium is the won price ÷ (dollar
 * price × tether price) − 1, as the inline numbers show.
 */
package com.torrolix.alarm

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Test

/** 김프 탭 — 서버가 원화가·달러가·테더가로 계산한 김프 행, 거래소 쌍 바꾸기, 행 탭으로 김프 알람 추가. */
class KimchiTest : StubHarness() {
    private fun row(coin: String) = rows(R.id.kimchiRows).first { it.txt(R.id.tvCoin) == coin }
    /**
     * One string of won price, dollar price and premium for a coin's row.
     */
    private fun line(coin: String) = row(coin).let { "${it.txt(R.id.tvKrw)} ${it.txt(R.id.tvUsd)} ${it.txt(R.id.tvPrem)}" }

    @Test
    fun rowsFromServerAndAlertAdded() {
        launch()
        tab(R.id.nav_kimchi)
        waitUntil("김프 행") { rows(R.id.kimchiRows).size == 3 }
        // 업비트/바이비트: 93,400,000 ÷ (65,000 × 1,390) − 1 = +3.38 %
        assertEquals("₩93,400,000 $65,000 +3.38%", line("BTC"))
        // 745 ÷ (0.52 × 1,390) = 745 ÷ 722.8 ≈ 1.0307, so +3.07%.
        assertEquals("₩745 $0.5200 +3.07%", line("XRP"))
        assertEquals("테더 ₩1,390", txt(R.id.tvUsdtKrw))

        pick(act.findViewById<ViewGroup>(R.id.krwGroup), "빗썸") // 93,100,000 ÷ (65,000 × 1,392) − 1
        waitUntil("빗썸 김프") { line("BTC") == "₩93,100,000 $65,000 +2.90%" }
        assertEquals("테더 ₩1,392", txt(R.id.tvUsdtKrw))

        // Tapping a row opens the alert dialog, showing the premium for the pair picked at that
        // moment.
        row("XRP").performClick()
        val d = dialog()
        assertEquals("현재 김프 : +2.51%", d.findViewById<TextView>(R.id.tvNow)!!.text.toString()) // 742 ÷ (0.52 × 1,392) − 1
        d.findViewById<EditText>(R.id.etPct)!!.setText("2.5")
        save(d)
        waitUntil("김프 알람 행") { rows(R.id.kimchiAlertRows).size == 1 }
        val a = rows(R.id.kimchiAlertRows)[0]
        assertEquals("XRP 김프 +2.5% 이상", a.txt(R.id.tvCond))
        // The sub line names the new alert's pair, its 'once' repeat and its follow-phone mode.
        assertEquals("빗썸/바이비트 · 한번만 · 📱 폰과 동일", a.txt(R.id.tvSub))
        assertEquals(listOf("XRP"), StubServers.read { alerts.getValue("kimchi").map { it.getString("coin") } })
    }

    /** 코인 추가(양쪽에 없는 코인은 서버가 거절)·길게 눌러 삭제, 알람 스위치·삭제 */
    @Test
    fun coinsAddedRemovedAndAlertSwitchedDeleted() {
        // Seeds a BTC alert with condition below and repeat every, shown as '이하'.
        StubServers.edit { alerts.getValue("kimchi") += org.json.JSONObject().put("id", "k1").put("coin", "BTC")
            .put("krw_ex", "upbit").put("usd_ex", "bybit").put("premium", 4.0).put("condition", "below").put("repeat", "every") }
        launch()
        tab(R.id.nav_kimchi)
        waitUntil("김프 행") { rows(R.id.kimchiRows).size == 3 && rows(R.id.kimchiAlertRows).size == 1 }
        assertEquals("BTC 김프 +4.0% 이하", rows(R.id.kimchiAlertRows)[0].txt(R.id.tvCond))

        fun addCoin(c: String) { click(R.id.btnAddCoin); dialog().window!!.decorView.first(EditText::class.java)!!.setText(c); save() }
        addCoin("zzz")
        // Unknown coins are refused by the server and reported in a toast.
        waitUntil("거절") { toast() == "ZZZ 은(는) 업비트·바이낸스 양쪽에 없어요" }
        addCoin("doge")
        waitUntil("DOGE 행") { rows(R.id.kimchiRows).map { it.txt(R.id.tvCoin) } == listOf("BTC", "ETH", "XRP", "DOGE") }
        row("ETH").performLongClick()
        // Item 1 of the long-press menu removes the coin.
        org.robolectric.Shadows.shadowOf(dialog().listView).performItemClick(1)
        waitUntil("ETH 삭제") { rows(R.id.kimchiRows).map { it.txt(R.id.tvCoin) } == listOf("BTC", "XRP", "DOGE") }

        // The alert is gone from the server during the first flip, so that flip is refused; it is
        // restored before the real one.
        val k1 = StubServers.read { alerts.getValue("kimchi").removeAt(0) } // 다른 기기에서 지운 알람
        flipRejected(rows(R.id.kimchiAlertRows)[0].findViewById(R.id.swEnabled))
        StubServers.edit { alerts.getValue("kimchi") += k1 }
        rows(R.id.kimchiAlertRows)[0].findViewById<android.view.View>(R.id.swEnabled).performClick()
        waitUntil("꺼짐 저장") { StubServers.read { !alerts.getValue("kimchi")[0].getBoolean("enabled") } }
        rows(R.id.kimchiAlertRows)[0].findViewById<android.view.View>(R.id.btnDelete).performClick()
        waitUntil("알람 삭제") { rows(R.id.kimchiAlertRows).isEmpty() }
        // With no alerts left, the empty placeholder shows.
        assertEquals(android.view.View.VISIBLE, act.findViewById<android.view.View>(R.id.tvNoKimchiAlert).visibility)
    }
}
