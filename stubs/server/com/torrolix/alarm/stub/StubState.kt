// 스텁 서버들의 메모리 상태: 작은 시세·종목 목록, 알람, 김프 코인, 숏·탐욕·고액 데이터, 청산 포지션, 토론장, 기기, 앱 버전.
package com.torrolix.alarm.stub

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 새 StubState() 가 곧 초기 상태 — StubServers.reset() 이 새로 만든다. 접근은 StubServers 의 잠금 안에서만. */
class StubState {
    data class Stock(val name: String, var price: Double)
    // 청산 계산용 미결제 포지션 (크기는 BTC)
    data class Position(val entry: Double, val size: Double, val lev: Int, val side: String) {
        // 증거금을 다 잃는 가격 — 롱은 아래, 숏은 위
        val liq: Double get() = if (side == "long") entry * (1 - 1.0 / lev) else entry * (1 + 1.0 / lev)
    }
    data class Msg(val id: Long, val device: String, val nick: String, val text: String, val ts: Double)

    private var seq = 100
    fun newId(): String = (++seq).toString()
    fun nowSec(): Long = System.currentTimeMillis() / 1000

    // ── 시세 목록 ──
    /** 코인 → USDT 가격 (해외 거래소 기준가), 24시간 전 가격 */
    val usd = linkedMapOf("BTC" to 65_000.0, "ETH" to 3_200.0, "XRP" to 0.52, "SOL" to 150.0, "DOGE" to 0.12)
    val prev24h = mutableMapOf("BTC" to 64_200.0, "ETH" to 3_260.0, "XRP" to 0.50, "SOL" to 147.0, "DOGE" to 0.125)
    /** 바이비트 USDT 무기한에 있는 코인 (시세 API 가 아는 심볼 = 코인+USDT) */
    val perps = linkedSetOf("BTC", "ETH", "XRP", "SOL", "DOGE")
    /** USDT 거래소별 기준가 대비 배율 */
    val usdFactor = mapOf("binance" to 1.0, "bybit" to 1.0, "okx" to 0.9995, "bitget" to 1.0005)
    /** 원화 거래소 → 코인 → 원화 가격 */
    val krw = mapOf(
        "upbit" to linkedMapOf("BTC" to 93_400_000.0, "ETH" to 4_560_000.0, "XRP" to 745.0, "SOL" to 214_000.0, "DOGE" to 171.0),
        "bithumb" to linkedMapOf("BTC" to 93_100_000.0, "ETH" to 4_550_000.0, "XRP" to 742.0, "SOL" to 213_500.0, "DOGE" to 170.5),
    )
    /** 원화 거래소의 테더(USDT) 원화 가격 */
    val usdtKrw = mutableMapOf("upbit" to 1_390.0, "bithumb" to 1_392.0)
    /** 달러/원 환율 (포트폴리오) */
    var usdKrw = 1_375.0
    val coinNames = mapOf("BTC" to "비트코인", "ETH" to "이더리움", "XRP" to "리플", "SOL" to "솔라나", "DOGE" to "도지")
    val stocks = mapOf(
        "us" to linkedMapOf("AAPL" to Stock("Apple", 228.5), "AMZN" to Stock("Amazon.com", 186.3),
            "NVDA" to Stock("NVIDIA", 131.4), "TSLA" to Stock("Tesla", 251.2)),
        "kr" to linkedMapOf("005930" to Stock("삼성전자", 71_500.0), "000660" to Stock("SK하이닉스", 182_000.0),
            "035420" to Stock("NAVER", 168_000.0), "005380" to Stock("현대차", 241_000.0)),
    )

    fun usdPrice(ex: String, coin: String): Double? {
        val f = usdFactor[ex] ?: return null
        return usd[coin]?.let { it * f }
    }

    /** 거래소·종목의 현재가와 이름 (코인은 한글명, 주식은 종목명). 없으면 null. */
    fun quote(ex: String, coin: String): Pair<Double, String?>? = when (ex) {
        "upbit", "bithumb" -> krw[ex]?.get(coin)?.let { it to coinNames[coin] }
        "us", "kr" -> stocks[ex]?.get(coin)?.let { it.price to it.name }
        else -> usdPrice(ex, coin)?.let { it to coinNames[coin] }
    }

    // ── 가격 알람 (알람 서버) ──
    val priceAlerts = mutableListOf(
        JSONObject().put("id", "1").put("exchange", "upbit").put("coin", "BTC").put("price", 95_000_000.0)
            .put("condition", "above").put("repeat", "once").put("mode", "force").put("memo", "돌파").put("enabled", true),
        JSONObject().put("id", "2").put("exchange", "upbit").put("coin", "BTC").put("price", 90_000_000.0)
            .put("condition", "below").put("repeat", "every").put("mode", "phone").put("memo", "").put("enabled", true),
        JSONObject().put("id", "3").put("exchange", "us").put("coin", "NVDA").put("price", 140.0)
            .put("condition", "above").put("repeat", "once").put("mode", "vibrate").put("memo", "").put("enabled", false),
    )

    /** 내보내는 가격 알람 — 목록에서 계산한 현재가(price_now)와 주식 종목명을 붙인다. */
    fun priceAlertOut(a: JSONObject): JSONObject {
        val o = JSONObject(a.toString())
        val ex = a.optString("exchange")
        val q = quote(ex, a.optString("coin"))
        if (q != null) o.put("price_now", q.first)
        if (q?.second != null && (ex == "us" || ex == "kr")) o.put("name", q.second)
        return o
    }

    // ── 종류별 알람 (데이터 서버 /{kind}/alerts) ──
    val alerts: Map<String, MutableList<JSONObject>> =
        listOf("kimchi", "shorts", "fng", "top", "liq", "port").associateWith { mutableListOf() }

    // ── 김프 ──
    val kimchiCoins = mutableListOf("BTC", "ETH", "XRP")

    /** 김프 = 원화가 ÷ (달러가 × 테더 원화가) − 1 */
    fun kimchi(krwEx: String, usdEx: String): JSONObject {
        val tether = usdtKrw[krwEx]
        val rows = JSONArray()
        for (c in kimchiCoins) {
            val k = krw[krwEx]?.get(c); val u = usdPrice(usdEx, c)
            val r = JSONObject().put("coin", c).put("krw", k ?: JSONObject.NULL).put("usd", u ?: JSONObject.NULL)
            r.put("premium", if (k != null && u != null && tether != null) (k / (u * tether) - 1) * 100 else JSONObject.NULL)
            rows.put(r)
        }
        return JSONObject().put("krw", krwEx).put("usd", usdEx).put("rows", rows)
            .put("coins", JSONArray(kimchiCoins)).put("usdt_krw", tether ?: JSONObject.NULL)
            .put("alerts", JSONArray(alerts.getValue("kimchi")))
    }

    // ── 숏 포지션 (BTC, 1시간 간격 48개, 마지막이 지금) ──
    val shortsSeries = MutableList(48) { i -> 52_000.0 + i * 40.0 + (i % 6) * 55.0 - (i % 4) * 30.0 }
    // ── 공포·탐욕 지수 (0 = 오늘) ──
    val fngHistory = mutableListOf(63, 58, 55, 49, 44, 40, 38, 31)
    // ── 고액 트레이더: 포지션 금액(BTC)·계정 수 ──
    var topPosLong = 1_250.0; var topPosShort = 750.0
    var topAccLong = 4_800.0; var topAccShort = 5_200.0

    fun fngLabel(v: Int) = when {
        v <= 24 -> "Extreme Fear"; v <= 44 -> "Fear"; v <= 55 -> "Neutral"; v <= 74 -> "Greed"; else -> "Extreme Greed"
    }

    private fun chg(now: Double, ago: Int): Any =
        shortsSeries.getOrNull(shortsSeries.size - 1 - ago)?.let { (now / it - 1) * 100 } ?: JSONObject.NULL

    private fun ratio(long: Double, short: Double, ts: Long) = JSONObject()
        .put("long", long / (long + short) * 100).put("short", short / (long + short) * 100)
        .put("ratio", long / short).put("ts", ts)

    fun data(): JSONObject {
        val ts = nowSec() / 3600 * 3600
        val last = shortsSeries.last()
        val shorts = JSONObject().put("value", last).put("ts", ts)
            .put("chg_1h", chg(last, 1)).put("chg_4h", chg(last, 4)).put("chg_1d", chg(last, 24))
            .put("series", JSONArray(shortsSeries.takeLast(24)))
        val hist = JSONArray()
        fngHistory.forEachIndexed { i, v -> hist.put(JSONObject().put("value", v).put("label", fngLabel(v)).put("ts", ts - i * 86_400L)) }
        val fng = JSONObject().put("value", fngHistory[0]).put("label", fngLabel(fngHistory[0])).put("history", hist)
        val top = JSONObject().put("position", ratio(topPosLong, topPosShort, ts)).put("account", ratio(topAccLong, topAccShort, ts))
        return JSONObject().put("shorts", shorts).put("fng", fng).put("top", top)
            .put("shorts_alerts", JSONArray(alerts.getValue("shorts"))).put("fng_alerts", JSONArray(alerts.getValue("fng")))
            .put("top_alerts", JSONArray(alerts.getValue("top"))).put("liq_alerts", JSONArray(alerts.getValue("liq")))
    }

    // ── 청산 (BTC) ──
    val positions = mutableListOf(
        Position(64_000.0, 150.0, 25, "long"), Position(66_000.0, 92.0, 50, "long"),
        Position(70_000.0, 200.0, 10, "long"), Position(65_800.0, 60.0, 100, "long"),
        Position(68_000.0, 110.0, 5, "long"),
        Position(64_000.0, 130.0, 25, "short"), Position(63_000.0, 70.0, 10, "short"),
        Position(65_500.0, 44.0, 50, "short"), Position(62_000.0, 100.0, 100, "short"),
    )
    val levs = listOf(5, 10, 25, 50, 100)
    fun btc() = usd.getValue("BTC")

    /** 아직 청산되지 않은 포지션 (롱은 현재가 아래, 숏은 위에 청산가가 있다) */
    fun live(): List<Position> = positions.filter { if (it.side == "long") it.liq < btc() else it.liq > btc() }

    /** 현재가 ±pct% 를 n칸으로 나눈 레버리지별 청산 물량(BTC) */
    fun liqMap(pct: Int, n: Int = 50): JSONObject {
        val price = btc(); val start = price * (1 - pct / 100.0); val bucket = price * 2 * pct / 100.0 / n
        val grid = mapOf("long" to List(levs.size) { DoubleArray(n) }, "short" to List(levs.size) { DoubleArray(n) })
        for (p in live()) {
            val i = Math.floor((p.liq - start) / bucket).toInt(); val k = levs.indexOf(p.lev)
            if (i in 0 until n && k >= 0) grid.getValue(p.side)[k][i] += p.size
        }
        fun arr(side: String) = JSONArray().also { a -> grid.getValue(side).forEach { row -> a.put(JSONArray(row.toList())) } }
        return JSONObject().put("price", price).put("start", start).put("bucket", bucket).put("n", n)
            .put("levs", JSONArray(levs)).put("long", arr("long")).put("short", arr("short"))
            .put("asof", System.currentTimeMillis())
    }

    /** 양쪽 청산 구간 — 범위 안에서 큰 물량 top개, 가까운 순 */
    fun liqLevels(pct: Double, top: Int): JSONObject {
        val price = btc()
        fun side(s: String) = JSONArray(live().filter { it.side == s && Math.abs(it.liq / price - 1) * 100 <= pct }
            .sortedByDescending { it.size }.take(top).sortedBy { Math.abs(it.liq - price) }
            .map { JSONObject().put("price", it.liq).put("usd", it.size * it.liq).put("pct", (it.liq / price - 1) * 100) })
        return JSONObject().put("price", price).put("long", side("long")).put("short", side("short"))
    }

    fun liqPage(): String {
        val lv = liqLevels(15.0, 5)
        fun rows(side: String) = (0 until lv.getJSONArray(side).length()).joinToString("") {
            val o = lv.getJSONArray(side).getJSONObject(it)
            "<tr><td>$side</td><td>${String.format(Locale.US, "%,.0f", o.getDouble("price"))}</td>" +
                "<td>${String.format(Locale.US, "%+.2f%%", o.getDouble("pct"))}</td></tr>"
        }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>청산 히트맵</title></head><body>" +
            "<h1>BTC 청산 히트맵</h1><p>현재가 ${String.format(Locale.US, "%,.0f", btc())}</p>" +
            "<table>${rows("long")}${rows("short")}</table></body></html>"
    }

    // ── 토론장 ──
    private var msgSeq = 1_000L
    fun newMsgId() = ++msgSeq
    var notice = "서로 존중해 주세요 · 투자 권유 금지"
    /** 있으면 GET /chat/messages 가 이 본문을 200 으로 그대로 돌려준다 (중간 프록시의 안내 페이지처럼) */
    var chatPage: String? = null
    val messages = mutableListOf(
        Msg(newMsgId(), "aa11bb22cc33dd44", "고래", "비트 6만5천 지지 중", nowSec() - 300.0),
        Msg(newMsgId(), "ee55ff66aa77bb88", "", "김프 3% 넘었네요", nowSec() - 120.0),
    )
    val reports = mutableListOf<JSONObject>()
    val bans = mutableSetOf<String>()

    fun msgJson(m: Msg, admin: Boolean): JSONObject {
        val o = JSONObject().put("id", m.id).put("nick", m.nick.ifBlank { "익명" }).put("text", m.text)
            .put("ts", m.ts).put("mine_key", m.device.takeLast(6))
        if (admin) o.put("device", m.device) // 차단은 운영자만
        return o
    }

    // ── 기기 등록 (기기ID → 마지막 등록 내용) ──
    val devices = linkedMapOf<String, JSONObject>()

    // ── 앱 버전 (version.json) ──
    var versionCode = 1L
    var versionName = "1.0"
    var versionNotes = "버그 수정"
    fun apkName() = "inder-$versionName.apk"
}
