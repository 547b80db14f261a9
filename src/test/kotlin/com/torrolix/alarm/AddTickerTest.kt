/*
 * Drives the ticker list end to end. Blank and unknown symbols leave BTC and ETH alone. A
 * lowercase valid symbol is added as SOL with its price, change and a settings toggle. Long-press
 * removal refuses the default BTC but removes SOL after confirmation.
 */
package com.torrolix.alarm

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test

/** 종목 추가 (빈 입력은 무시, 없는 심볼은 토스트로 거절) 와 길게 눌러 지우기 (BTC 는 거절). */
class AddTickerTest : StubHarness() {
    private fun addTicker(input: String) {
        click(R.id.btnAddTicker)
        val d = dialog()
        d.window!!.decorView.first(EditText::class.java)!!.setText(input)
        save(d)
    }

    /**
     * Row names start with the code, so the text before the first space gives the list compared
     * below.
     */
    private fun codes() = rows(R.id.tickerRows).map { it.txt(R.id.tvName).substringBefore(' ') }

    @Test
    fun addChecksSymbolAndLongPressRemoves() {
        launch()
        addTicker("   ")
        assertEquals(listOf("BTC", "ETH"), codes())

        addTicker("zzz")
        waitUntil("거절 토스트") { toast() == "ZZZ 가격을 못 찾았어요. 심볼을 확인하세요" }
        assertEquals(listOf("BTC", "ETH"), codes())

        addTicker("solusdt")
        waitUntil("SOL 행") { codes() == listOf("BTC", "ETH", "SOL") }
        val sol = rows(R.id.tickerRows)[2]
        waitUntil("SOL 시세") { sol.txt(R.id.tvChange).isNotEmpty() }
        // 150 ÷ 147 ≈ 1.0204, shown as +2.04%.
        assertEquals("150.00 +2.04%", "${sol.txt(R.id.tvPrice)} ${sol.txt(R.id.tvChange)}") // 150 / 147 − 1
        assertEquals(3, rows(R.id.tickerToggles).size)

        rows(R.id.tickerRows)[0].performLongClick()
        assertEquals("기본 종목은 지울 수 없어요", toast())
        rows(R.id.tickerRows)[2].performLongClick()
        assertEquals("SOL 종목을 목록에서 지울까요?", dialog().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        save()
        waitUntil("SOL 삭제") { codes() == listOf("BTC", "ETH") }
        // Checks that the removal was stored, not only redrawn.
        assertEquals(listOf("BTC", "ETH"), Tickers.codes(act))
    }
}
