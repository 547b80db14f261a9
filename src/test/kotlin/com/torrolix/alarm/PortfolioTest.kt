/*
 * Drives the portfolio tab against StubServers: a holding dialog that refuses a save without a
 * quantity, rows and totals priced from the server's quotes, and an alert added from a row's bell.
 * Each action is followed by waitUntil, which waits until the HTTP result is drawn. Later steps
 * rely on earlier ones: the totals after AAPL still include BTC, and the bell acts on the BTC row
 * saved first.
 */
package com.torrolix.alarm

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** 포트폴리오 — 다이얼로그로 보유 추가 (빈 수량 한 번 거절), 스텁 시세로 계산한 행·합계, 🔔로 알람 추가. */
class PortfolioTest : StubHarness() {
    /**
     * The coin label reads name · code, so the match is on its end. first throws until the row
     * exists, which is why the waits wrap row in runCatching.
     */
    private fun row(coin: String) = rows(R.id.holdingRows).first { it.txt(R.id.tvCoin).endsWith(coin) }
    private fun line(coin: String) = row(coin).let {
        listOf(R.id.tvEx, R.id.tvCoin, R.id.tvInfo, R.id.tvNow, R.id.tvPnl, R.id.tvPct).joinToString(" | ") { id -> it.txt(id) }
    }
    private fun totals() = listOf(R.id.tvTotalBuy, R.id.tvTotalNow, R.id.tvTotalPnl, R.id.tvTotalPct).joinToString(" | ") { txt(it) }

    @Test
    fun holdingsQuotesTotalsAndAlert() {
        launch()
        tab(R.id.nav_portfolio)
        waitUntil("빈 알람 목록") { act.findViewById<View>(R.id.tvNoPortAlert).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tvNoHolding).visibility)

        // ── 업비트 BTC: 수량 없이 저장 → 거절, 수량 넣고 현재가 확인 뒤 저장 ──
        click(R.id.btnAddHolding)
        var d = dialog()
        var coin = d.findViewById<MaterialAutoCompleteTextView>(R.id.etCoin)!!
        var now = d.findViewById<TextView>(R.id.tvNow)!!
        coin.requestFocus()
        coin.setText("btc")
        // Focus leaves the coin field here, which the inline note says starts the current-price
        // lookup for the lowercase btc typed above.
        d.findViewById<EditText>(R.id.etBuy)!!.apply { requestFocus(); setText("90000000") } // 칸을 떠나면 현재가 조회
        waitUntil("BTC 현재가") { now.text == "비트코인 · 현재가 : 93,400,000 KRW" }
        save(d)
        // A save with no quantity must toast and leave the dialog open with its input.
        assertEquals("수량을 입력하세요", toast())
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.etQty)!!.setText("0.5")
        // 0.5 × 90,000,000 = 45,000,000 bought and 0.5 × 93,400,000 = 46,700,000 now, so the gain
        // is 1,700,000, which is 3.78% of 45,000,000.
        assertEquals("매수금액 45,000,000 KRW · 평가금액 46,700,000 KRW\n손익 +1,700,000 KRW (+3.78%)",
            d.findViewById<TextView>(R.id.tvPreview)!!.text.toString())
        save(d)
        waitUntil("BTC 행 시세") { !d.isShowing && runCatching { row("BTC").txt(R.id.tvNow) }.getOrNull() == "현재 93,400,000 KRW" }
        assertEquals("업비트 | 비트코인 · BTC | 매수 90,000,000 KRW · 수량 0.5 | 현재 93,400,000 KRW | +1,700,000 KRW | +3.78%", line("BTC"))
        assertEquals("45,000,000 KRW | 46,700,000 KRW | +1,700,000 KRW | +3.78%", totals())

        // ── 미국주식 AAPL: 검색 목록에서 골라 코드·현재가 채움 ──
        click(R.id.btnAddHolding)
        d = dialog()
        coin = d.findViewById(R.id.etCoin)!!
        now = d.findViewById(R.id.tvNow)!!
        pick(d.findViewById<ViewGroup>(R.id.exGroup)!!, "미국주식")
        coin.requestFocus()
        // advance moves the paused looper clock 350 ms, so work delayed after typing, such as a
        // debounce, can run.
        coin.setText("app"); advance(350)
        waitUntil("검색 목록") { (coin.adapter?.count ?: 0) == 1 }
        assertEquals("AAPL  Apple", coin.adapter.getItem(0))
        // Choosing the first suggestion must leave only the symbol in the field and start the
        // price lookup.
        coin.showDropDown(); coin.listSelection = 0; coin.performCompletion()
        assertEquals("AAPL", coin.text.toString())
        waitUntil("AAPL 현재가") { now.text == "Apple · 현재가 : 228.50 USD" }
        d.findViewById<EditText>(R.id.etBuy)!!.setText("200")
        d.findViewById<EditText>(R.id.etQty)!!.setText("10")
        save(d)
        // The percent is drawn only once a quote arrives: (228.50 − 200) / 200 = 14.25%, and 10 ×
        // 28.50 gives the 285.00 USD gain.
        waitUntil("AAPL 행 시세") { !d.isShowing && runCatching { row("AAPL").txt(R.id.tvPct) }.getOrNull() == "+14.25%" }
        assertEquals("미국주식 | Apple · AAPL | 매수 200.00 USD · 수량 10 | 현재 228.50 USD | +285.00 USD | +14.25%", line("AAPL"))
        // 원화 환산 (usd_krw 1,375): 매수 45,000,000 + 2,000×1,375 / 평가 46,700,000 + 2,285×1,375
        assertEquals("47,750,000 KRW | 49,841,875 KRW | +2,091,875 KRW | +4.38%", totals())
        assertEquals(listOf("BTC", "AAPL"), HoldingStore.all(act).map { it.coin })

        // ── BTC 행의 🔔 → 수익률 +10 % 알람 ──
        row("BTC").findViewById<View>(R.id.btnBell).performClick()
        d = dialog()
        d.findViewById<EditText>(R.id.etValue)!!.setText("10")
        assertEquals("수익률이 +10.00% 이상이 되면 알람", d.findViewById<TextView>(R.id.tvPreview)!!.text.toString())
        save(d)
        waitUntil("알람 행") { !d.isShowing && rows(R.id.portAlertRows).size == 1 }
        assertEquals("업비트 비트코인 수익률 +10.0% 이상", rows(R.id.portAlertRows)[0].txt(R.id.tvCond))
        assertEquals("한번만 · 📱 폰과 동일", rows(R.id.portAlertRows)[0].txt(R.id.tvSub))
        // getValue throws if the server has no port list, and single throws if that list does not
        // hold exactly one alert.
        val saved = StubServers.read { alerts.getValue("port").single() }
        assertEquals(listOf("upbit", "BTC", "pnl_pct", "above"), listOf("ex", "coin", "type", "cond").map { saved.getString(it) })
        assertEquals(listOf(10.0, 90_000_000.0, 0.5), listOf("value", "buy", "qty").map { saved.getDouble(it) })
        StubServers.edit { alerts.getValue("port").clear() } // 다른 기기에서 지운 알람
        // Toggling an alert the server no longer has must be refused once, with the switch left as
        // it was.
        flipRejected(rows(R.id.portAlertRows)[0].findViewById(R.id.swEnabled))
    }
}
