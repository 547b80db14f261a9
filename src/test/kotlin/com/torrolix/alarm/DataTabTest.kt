/*
 * Checks the data tab against fixed stub-server figures and the alert flows for four kinds. The
 * first test checks each displayed value and then adds one alert per kind, reading both the rows
 * and the server lists. The second seeds one shorts alert and one fear-greed alert and runs each
 * row's switch and delete. This includes a switch flip refused because the alert was removed on
 * the server.
 */
package com.torrolix.alarm

import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.slider.Slider
import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Test

/** 데이터 탭 — 숏 포지션·탐욕지수·고액 트레이더·청산 맵/구간 값, 그리고 네 종류(숏·탐욕·고액·청산) 알람 하나씩. */
class DataTabTest : StubHarness() {
    @Test
    fun valuesFromServerAndOneAlertOfEachKind() {
        launch()
        tab(R.id.nav_data)
        // Waits for the shorts value, all six long-liquidation rows and the ±3% summary. The
        // shorts changes then come out as 54,065 ÷ 54,000 − 1 ≈ +0.12%, ÷ 53,685 ≈ +0.71% and ÷
        // 53,105 ≈ +1.81%, each shown to one decimal.
        waitUntil("데이터") { txt(R.id.tvShortsValue) != "—" && rows(R.id.liqLongRows).size == 6 && txt(R.id.tvLiq3).isNotEmpty() }
        // 숏: 마지막 54,065 / 1시간 전 54,000 / 4시간 전 53,685 / 하루 전 53,105
        assertEquals("54,065 BTC +0.1% +0.7% +1.8%",
            listOf(R.id.tvShortsValue, R.id.tvChg1h, R.id.tvChg4h, R.id.tvChg1d).joinToString(" ") { txt(it) })
        assertEquals("63 탐욕 어제 58 · 일주일 전 31", "${txt(R.id.tvFng)} ${txt(R.id.tvFngLabel)} ${txt(R.id.tvFngHist)}")
        assertEquals("롱/숏 비율 1.67 | 롱/숏 비율 0.92", "${txt(R.id.tvPosition)} | ${txt(R.id.tvAccount)}") // 1250/750, 4800/5200
        // 1250 ÷ (1250 + 750) = 62.5% long on the position bar.
        assertEquals(62.5, act.findViewById<RatioBarView>(R.id.barPosition).longPct, 1e-9)
        // ±3 % 안: 롱 청산 64,680 (92 BTC), 숏 청산 66,560 + 66,810 (130 + 44 BTC), × 65,000
        assertEquals("3% 하락 시 롱 청산 \$6.0M  ·  3% 상승 시 숏 청산 \$11.3M", txt(R.id.tvLiq3))
        // 92 × 65,000 ≈ $5.98M shows as $6.0M, and (130 + 44) × 65,000 ≈ $11.31M shows as $11.3M.
        assertEquals("1차  64,680", rows(R.id.liqLongRows)[0].let { (it as android.widget.TextView).text.toString() })
        assertEquals("1차  66,560", rows(R.id.liqShortRows)[0].let { (it as android.widget.TextView).text.toString() })

        click(R.id.btnAddShortsAlert)
        dialog().findViewById<EditText>(R.id.etPct)!!.setText("5")
        save()
        click(R.id.btnAddFngAlert)
        val fng = dialog()
        // The fear-greed alert uses the '이하' condition and a slider value of 30; the top and
        // liquidation alerts are saved as their dialogs open.
        pick(fng.findViewById<ViewGroup>(R.id.condGroup)!!, "이하")
        fng.findViewById<Slider>(R.id.slider)!!.value = 30f
        save(fng)
        click(R.id.btnAddTopAlert); save()
        click(R.id.btnAddLiqAlert); save()
        waitUntil("알람 네 줄") {
            listOf(R.id.shortsAlertRows, R.id.fngAlertRows, R.id.topAlertRows, R.id.liqAlertRows).all { rows(it).size == 1 }
        }
        assertEquals(listOf("1시간 증가율 5.0% 이상", "지수 30 이하 (공포)", "포지션 기준 롱 70% 이상", "롱·숏 청산 1차 구간에 0.50% 이내 접근"),
            listOf(R.id.shortsAlertRows, R.id.fngAlertRows, R.id.topAlertRows, R.id.liqAlertRows).map { rows(it)[0].txt(R.id.tvCond) })
        assertEquals(listOf(1, 1, 1, 1), StubServers.read { listOf("shorts", "fng", "top", "liq").map { alerts.getValue(it).size } })
    }

    /** 알람 행의 스위치·삭제 — 숏 목록과 공용 행(탐욕) 모두 서버에 반영, 거절된 스위치는 한 번만 되돌림 */
    @Test
    fun alertRowsSwitchAndDelete() {
        StubServers.edit {
            alerts.getValue("shorts") += org.json.JSONObject().put("id", "s1").put("window", "4h").put("pct", 3.0)
            alerts.getValue("fng") += org.json.JSONObject().put("id", "f1").put("cond", "zone")
        }
        launch()
        tab(R.id.nav_data)
        waitUntil("알람 행") { rows(R.id.shortsAlertRows).size == 1 && rows(R.id.fngAlertRows).size == 1 }
        assertEquals("구간이 바뀔 때 (공포↔중립↔탐욕)", rows(R.id.fngAlertRows)[0].txt(R.id.tvCond))
        for ((kind, box) in listOf("shorts" to R.id.shortsAlertRows, "fng" to R.id.fngAlertRows)) {
            // Removing the alert on the server makes the next switch flip fail. After flipRejected
            // checks that, the alert is put back so the real flip is saved.
            val a = StubServers.read { alerts.getValue(kind).removeAt(0) } // 다른 기기에서 지운 알람
            flipRejected(rows(box)[0].findViewById(R.id.swEnabled))
            StubServers.edit { alerts.getValue(kind) += a }
            rows(box)[0].findViewById<android.view.View>(R.id.swEnabled).performClick()
            waitUntil("$kind 꺼짐") { StubServers.read { !alerts.getValue(kind)[0].getBoolean("enabled") } }
            rows(box)[0].findViewById<android.view.View>(R.id.btnDelete).performClick()
            waitUntil("$kind 삭제") { rows(box).isEmpty() && StubServers.read { alerts.getValue(kind).isEmpty() } }
        }
    }
}
