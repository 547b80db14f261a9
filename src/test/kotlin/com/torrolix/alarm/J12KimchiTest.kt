package com.torrolix.alarm

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Test

/** J12: 김프 탭 — 서버가 원화가·달러가·테더가로 계산한 김프 행, 거래소 쌍 바꾸기, 행 탭으로 김프 알람 추가. */
class J12KimchiTest : StubHarness() {
    private fun row(coin: String) = rows(R.id.kimchiRows).first { it.txt(R.id.tvCoin) == coin }
    private fun line(coin: String) = row(coin).let { "${it.txt(R.id.tvKrw)} ${it.txt(R.id.tvUsd)} ${it.txt(R.id.tvPrem)}" }

    @Test
    fun rowsFromServerAndAlertAdded() {
        launch()
        tab(R.id.nav_kimchi)
        waitUntil("김프 행") { rows(R.id.kimchiRows).size == 3 }
        // 업비트/바이비트: 93,400,000 ÷ (65,000 × 1,390) − 1 = +3.38 %
        assertEquals("₩93,400,000 $65,000 +3.38%", line("BTC"))
        assertEquals("₩745 $0.5200 +3.07%", line("XRP"))
        assertEquals("테더 ₩1,390", txt(R.id.tvUsdtKrw))

        pick(act.findViewById<ViewGroup>(R.id.krwGroup), "빗썸") // 93,100,000 ÷ (65,000 × 1,392) − 1
        waitUntil("빗썸 김프") { line("BTC") == "₩93,100,000 $65,000 +2.90%" }
        assertEquals("테더 ₩1,392", txt(R.id.tvUsdtKrw))

        row("XRP").performClick()
        val d = dialog()
        assertEquals("현재 김프 : +2.51%", d.findViewById<TextView>(R.id.tvNow)!!.text.toString()) // 742 ÷ (0.52 × 1,392) − 1
        d.findViewById<EditText>(R.id.etPct)!!.setText("2.5")
        save(d)
        waitUntil("김프 알람 행") { rows(R.id.kimchiAlertRows).size == 1 }
        val a = rows(R.id.kimchiAlertRows)[0]
        assertEquals("XRP 김프 +2.5% 이상", a.txt(R.id.tvCond))
        assertEquals("빗썸/바이비트 · 한번만 · 📱 폰과 동일", a.txt(R.id.tvSub))
        assertEquals(listOf("XRP"), StubServers.read { alerts.getValue("kimchi").map { it.getString("coin") } })
    }
}
