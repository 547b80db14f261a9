/*
 * Checks that ticker rows show the last price and 24-hour change from the ticker API, and a lookup
 * failure for a symbol the API does not list.
 */
package com.torrolix.alarm

import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** 종목 행에 시세 API 의 최근가·24시간 등락률, 목록에 없는 심볼은 조회 실패. */
class TickerPricesTest : StubHarness() {
    @Test
    fun tickerRowsShowPriceAndChangeOrLookupFailure() {
        StubServers.edit { perps -= "DOGE" } // 시세 API 목록에서 DOGEUSDT 를 뺀다
        // Added before launch so the first screen already lists DOGE.
        Tickers.add(RuntimeEnvironment.getApplication(), "DOGE")
        launch()
        // Matching the code plus a space keeps BTC from matching a longer code that starts with
        // BTC.
        fun row(code: String) = rows(R.id.tickerRows).first { it.txt(R.id.tvName).startsWith("$code ") }
        waitUntil("시세 표시") {
            row("ETH").txt(R.id.tvChange).isNotEmpty() && row("DOGE").txt(R.id.tvChange).isNotEmpty()
        }
        // 65000 / 64200 − 1 = +1.25 %, 3200 / 3260 − 1 = −1.84 %
        assertEquals("65,000" to "+1.25%", row("BTC").txt(R.id.tvPrice) to row("BTC").txt(R.id.tvChange))
        assertEquals("3,200" to "-1.84%", row("ETH").txt(R.id.tvPrice) to row("ETH").txt(R.id.tvChange))
        assertEquals("—" to "조회 실패", row("DOGE").txt(R.id.tvPrice) to row("DOGE").txt(R.id.tvChange))
    }
}
