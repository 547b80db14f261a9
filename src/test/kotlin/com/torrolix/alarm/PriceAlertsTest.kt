/*
 * Checks the server price-alert screen against StubServers: alerts grouped per exchange and coin,
 * an add dialog that refuses a symbol with no quote, the +0.1% button, the switch and delete.
 * Server state is read and edited directly to act as another device. Each screen action is
 * followed by waitUntil for its HTTP result.
 */
package com.torrolix.alarm

import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** 서버 가격 알람 — (거래소, 코인) 묶음 목록, 다이얼로그로 추가 (없는 종목 한 번 거절), 스위치, 삭제. */
class PriceAlertsTest : StubHarness() {
    private fun groups() = rows(R.id.priceGroups)
    private fun group(coin: String) = groups().first { it.txt(R.id.tvCoin) == coin }
    /**
     * Each matching alert as raw JSON text, so checks can search for fields in it.
     */
    private fun stored(coin: String) = StubServers.read { priceAlerts.filter { it.optString("coin") == coin }.map { it.toString() } }

    @Test
    fun groupedListAddSwitchDelete() {
        launch()
        waitUntil("알람 목록") { groups().size == 2 }
        val btc = group("BTC")
        assertEquals("업비트 현물 · 93,400,000 KRW", "${btc.txt(R.id.tvExchange)} · ${btc.txt(R.id.tvNow)}")
        assertEquals(listOf("95,000,000 KRW 이상", "90,000,000 KRW 이하"), rows(R.id.rows, btc).map { it.txt(R.id.tvCond) })
        assertEquals("NV · 131.40 USD", "${group("NVDA").txt(R.id.tvIcon)} · ${group("NVDA").txt(R.id.tvNow)}")

        click(R.id.btnAddPrice)
        val d = dialog()
        val coin = d.findViewById<AutoCompleteTextView>(R.id.etCoin)!!
        val now = d.findViewById<TextView>(R.id.tvNow)!!
        val price = d.findViewById<EditText>(R.id.etPrice)!!
        // Moving the clock 450 ms lets the lookup delayed after typing run; a failure shows as the
        // lookup-failed text.
        coin.setText("ZZZ"); advance(450)
        waitUntil("없는 종목 조회") { now.text == "현재가 : 없는 종목이거나 조회 실패" }
        price.setText("10")
        save(d)
        // Save is refused with a toast naming the exchange and symbol, and the dialog keeps its
        // input.
        assertEquals("업비트 현물에 ZZZ 이(가) 없어요 (현재가를 못 받았어요)", toast())
        assertTrue(d.isShowing)

        coin.setText("eth"); advance(450)
        waitUntil("ETH 현재가") { now.text == "현재가 : 4,560,000 KRW (원화 현물)" }
        price.setText("")
        click(R.id.btnPlus, d.window!!.decorView) // 현재가 + 0.1 %
        // The field was cleared, so the button starts from the current price: 4,560,000 × 1.001 =
        // 4,564,560, shown with grouping commas.
        assertEquals("4,564,560", price.text.toString())
        save(d)
        // The new ETH group sits between BTC and NVDA.
        waitUntil("ETH 묶음") { !d.isShowing && groups().map { it.txt(R.id.tvCoin) } == listOf("BTC", "ETH", "NVDA") }
        assertEquals("4,564,560 KRW 이상", rows(R.id.rows, group("ETH"))[0].txt(R.id.tvCond))

        val eth = StubServers.read { priceAlerts.removeAt(priceAlerts.size - 1) } // 다른 기기에서 지운 알람
        flipRejected(rows(R.id.rows, group("ETH"))[0].findViewById(R.id.swEnabled))
        // Putting the alert back lets the next switch click reach a server that knows it.
        StubServers.edit { priceAlerts += eth }
        rows(R.id.rows, group("ETH"))[0].findViewById<MaterialSwitch>(R.id.swEnabled).performClick()
        // The off state must first be stored on the server, and then the redrawn switch must show
        // it.
        waitUntil("끔 저장") { stored("ETH").single().contains("\"enabled\":false") }
        waitUntil("다시 그림") { !rows(R.id.rows, group("ETH"))[0].findViewById<MaterialSwitch>(R.id.swEnabled).isChecked }

        // Deletes the second BTC row, the 90,000,000 KRW one, and checks that the server kept only
        // the other.
        rows(R.id.rows, group("BTC"))[1].findViewById<android.view.View>(R.id.btnDelete).performClick()
        waitUntil("삭제") { rows(R.id.rows, group("BTC")).size == 1 }
        assertEquals(1, stored("BTC").size)
        assertFalse(stored("BTC").single().contains("90000000"))
    }

    /** 주식: 목록에서 고른 뒤 손으로 다른 종목을 치면 이전 현재가는 지워지고 저장은 거절된다 */
    @Test
    fun typedStockSymbolDropsPickedPrice() {
        launch()
        click(R.id.btnAddPrice)
        val d = dialog()
        val coin = d.findViewById<AutoCompleteTextView>(R.id.etCoin)!!
        val now = d.findViewById<TextView>(R.id.tvNow)!!
        pick(d.findViewById<android.view.ViewGroup>(R.id.exchangeGroup)!!, "미국주식")
        coin.requestFocus()
        coin.setText("app"); advance(450)
        waitUntil("검색 목록") { (coin.adapter?.count ?: 0) == 1 }
        coin.showDropDown(); coin.listSelection = 0; coin.performCompletion()
        waitUntil("AAPL 현재가") { now.text.startsWith("Apple · 현재가 : 228.50 USD") }
        // Typing over the picked symbol must clear the shown price at once, with no wait.
        coin.setText("AAPX")
        assertEquals("현재가 : —", now.text.toString())
        d.findViewById<EditText>(R.id.etPrice)!!.setText("230")
        save(d)
        assertEquals("미국주식에 AAPX 이(가) 없어요 (현재가를 못 받았어요)", toast())
        assertTrue(d.isShowing)
    }
}
