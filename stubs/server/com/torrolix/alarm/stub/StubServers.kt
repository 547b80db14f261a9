// 스텁 서버: 앱의 알람 서버(:5020)·토론장 서버(:5021)·데이터 API(:5022)·청산 호스트(:5023)와 바이비트 공개 시세 API(:5024)를 대신한다.
// okhttp mockwebserver 위에서 같은 JVM 안에 127.0.0.1 로 뜬다 (ServerConfig 는 시스템 속성 inder.host=127.0.0.1 로 여기를 가리킨다).
package com.torrolix.alarm.stub

import java.io.ByteArrayOutputStream
import java.net.BindException
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StubServers {
    const val HOST = "127.0.0.1"
    const val ALARM_PORT = 5020
    const val CHAT_PORT = 5021
    const val DATA_PORT = 5022
    const val LIQ_PORT = 5023
    const val TICKER_PORT = 5024
    /** 토론장 운영자 코드 — X-Inder-Admin 헤더가 이 값이면 운영자 */
    const val ADMIN_CODE = "stub-admin-4821"

    private val lock = Any()
    private var st = StubState()
    private val servers = mutableListOf<MockWebServer>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    /**
     * 다섯 서버를 띄운다 (JVM 당 한 번, 계속 떠 있음). Robolectric 샌드박스가 여럿이면 클래스도 여럿이므로,
     * 포트 주인은 시스템 속성 표에 둔다: 다른 샌드박스의 스텁이 잡고 있으면 그것을 닫고 넘겨받는다.
     */
    fun start() {
        val reg = System.getProperties()
        synchronized(reg) {
            if (reg[OWNER] === this) return
            (reg[CLOSER] as? Runnable)?.run()
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            servers.clear()
            val routes = listOf<Pair<Int, (Req) -> MockResponse>>(
                ALARM_PORT to ::alarm, CHAT_PORT to ::chat, DATA_PORT to ::data, LIQ_PORT to ::liq, TICKER_PORT to ::ticker)
            try {
                for ((port, route) in routes) servers += bind(port, route)
            } catch (e: Exception) {
                servers.forEach { runCatching { it.shutdown() } }; servers.clear(); throw e // 반쯤 뜬 채로 두지 않는다
            }
            reg[OWNER] = this
            reg[CLOSER] = Runnable { servers.forEach { runCatching { it.shutdown() } }; servers.clear() }
        }
    }

    /** 메모리 상태를 처음으로 되돌리고 열린 웹소켓을 닫는다. */
    fun reset() {
        synchronized(lock) { st = StubState() }
        sockets.forEach { it.close(1001, "reset") }
        sockets.clear()
    }

    /** 테스트용: 상태를 읽는다 (잠금 안에서). */
    fun <T> read(f: StubState.() -> T): T = synchronized(lock) { st.f() }
    /** 테스트용: 상태를 바꾼다 (예: 시세 목록에서 코인 빼기, 버전 올리기). */
    fun edit(f: StubState.() -> Unit) = synchronized(lock) { st.f() }

    /** 연결된 토론장 웹소켓 수 */
    fun chatClients(): Int = sockets.size

    /** 테스트 훅: 누군가 글을 쓴 것처럼 저장하고 웹소켓으로 보낸다. */
    fun pushChat(nick: String, text: String, device: String = "ffeeddccbbaa0099"): Long {
        val m = synchronized(lock) { StubState.Msg(st.newMsgId(), device, nick, text, now()).also { st.messages += it } }
        broadcast(JSONObject().put("type", "message").put("message", read { msgJson(m, false) }))
        return m.id
    }

    /** 테스트 훅: 공지를 바꾸고 웹소켓으로 알린다. */
    fun pushNotice(text: String) {
        edit { notice = text }
        broadcast(JSONObject().put("type", "notice").put("text", text))
    }

    private const val OWNER = "inder.stub.owner"
    private const val CLOSER = "inder.stub.close"

    private fun bind(port: Int, route: (Req) -> MockResponse): MockWebServer {
        // 다른 JVM(동시에 도는 다른 테스트)이 포트를 쥐고 있으면 잠시 기다렸다 다시 시도
        val until = System.currentTimeMillis() + 120_000
        while (true) {
            val s = MockWebServer()
            s.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    try { route(Req(request)) } catch (e: Exception) { err(500, "스텁 오류: $e") }
            }
            try {
                s.start(InetAddress.getByName(HOST), port)
                return s
            } catch (e: BindException) {
                runCatching { s.shutdown() }
                if (System.currentTimeMillis() > until) throw IllegalStateException("포트 $port 를 다른 프로세스가 쓰고 있어요", e)
                Thread.sleep(500)
            }
        }
    }

    private fun now() = System.currentTimeMillis() / 1000.0

    // ── HTTP 도우미 ──
    class Req(r: RecordedRequest) {
        val method: String = r.method ?: "GET"
        private val url = r.requestUrl!!
        val segs: List<String> = url.pathSegments.filter { it.isNotEmpty() }
        val host: String = r.getHeader("Host") ?: "$HOST:${url.port}" // 클라이언트가 부른 주소 그대로
        val headers = r.headers
        private val raw = r.body.readUtf8()
        val body: JSONObject by lazy { if (raw.isBlank()) JSONObject() else JSONObject(raw) }
        fun q(name: String): String? = url.queryParameter(name)
        fun header(name: String): String? = headers[name]
        fun at(m: String, vararg path: String) = method == m && segs.size == path.size &&
            path.indices.all { path[it] == "*" || path[it] == segs[it] }
    }

    private fun json(o: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    private fun err(code: Int, msg: String) = json(JSONObject().put("error", msg), code)
    private fun ok() = json(JSONObject().put("ok", true))
    private fun notFound() = err(404, "없는 경로")

    /** 보낸 필드를 덮어쓴다 (id 는 그대로) */
    private fun merge(into: JSONObject, from: JSONObject) =
        from.keys().forEach { k -> if (k != "id") into.put(k, from.get(k)) }

    // ── 알람 서버 :5020 — 가격 알람, 현재가, 앱 버전/APK ──
    private fun alarm(r: Req): MockResponse = synchronized(lock) { alarmLocked(r) }

    private fun alarmLocked(r: Req): MockResponse {
        val s = st
        fun find(id: String) = s.priceAlerts.firstOrNull { it.optString("id") == id }
        fun check(a: JSONObject): MockResponse? {
            val ex = a.optString("exchange"); val coin = a.optString("coin")
            if (s.quote(ex, coin) == null) return err(400, "$ex 에 $coin 이(가) 없어요")
            if (!(a.optDouble("price") > 0)) return err(400, "설정가가 없어요")
            return null
        }
        return when {
            r.at("GET", "alerts") -> json(JSONObject().put("alerts", JSONArray(s.priceAlerts.map { s.priceAlertOut(it) })))
            r.at("POST", "alerts") -> {
                val a = JSONObject().put("id", s.newId()).put("enabled", true)
                merge(a, r.body)
                check(a) ?: run { s.priceAlerts += a; json(s.priceAlertOut(a)) }
            }
            r.at("PUT", "alerts", "*") -> {
                val a = find(r.segs[1]) ?: return err(404, "없는 알람")
                val b = JSONObject(a.toString()).also { merge(it, r.body) }
                check(b) ?: run { merge(a, r.body); json(s.priceAlertOut(a)) }
            }
            r.at("DELETE", "alerts", "*") ->
                if (s.priceAlerts.removeAll { it.optString("id") == r.segs[1] }) ok() else err(404, "없는 알람")
            r.at("GET", "price") -> {
                val ex = r.q("exchange") ?: ""; val coin = (r.q("coin") ?: "").uppercase()
                val q = s.quote(ex, coin) ?: return err(404, "$ex 에 $coin 이(가) 없어요")
                // 이름은 주식만 (코인은 코드로 충분)
                json(JSONObject().put("price", q.first).put("name", if (ex == "us" || ex == "kr") q.second else JSONObject.NULL))
            }
            r.at("GET", "apk", "version.json") -> json(JSONObject().put("versionCode", s.versionCode)
                .put("versionName", s.versionName).put("notes", s.versionNotes)
                .put("url", "http://${r.host}/apk/${s.apkName()}"))
            r.at("GET", "apk", "*") ->
                if (r.segs[1] != s.apkName()) notFound()
                else MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(apk(s)))
            else -> notFound()
        }
    }

    /** 내려받을 APK 파일 — 버전 정보를 담은 작은 zip */
    private fun apk(s: StubState): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("META-INF/version.properties"))
            z.write("package=com.torrolix.alarm\nversionCode=${s.versionCode}\nversionName=${s.versionName}\n".toByteArray())
            z.closeEntry()
        }
        return out.toByteArray()
    }

    // ── 토론장 :5021 ──
    private fun broadcast(o: JSONObject) { val t = o.toString(); sockets.forEach { it.send(t) } }

    private val wsListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    private fun chat(r: Req): MockResponse {
        if (r.at("GET", "chat", "ws")) return MockResponse().withWebSocketUpgrade(wsListener)
        val events = mutableListOf<JSONObject>()
        val resp = synchronized(lock) {
            val s = st
            val admin = r.header("X-Inder-Admin") == ADMIN_CODE
            when {
                r.at("GET", "chat", "messages") -> s.chatPage?.let { MockResponse().setBody(it) } ?: run {
                    val limit = r.q("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 100
                    json(JSONObject().put("admin", admin).put("notice", s.notice)
                        .put("messages", JSONArray(s.messages.takeLast(limit).map { s.msgJson(it, admin) })))
                }
                r.at("POST", "chat", "messages") -> {
                    val dev = r.body.optString("device"); val text = r.body.optString("text").trim()
                    when {
                        dev in s.bans -> err(403, "차단된 기기예요")
                        text.isEmpty() -> err(400, "내용이 없어요")
                        else -> {
                            val m = StubState.Msg(s.newMsgId(), dev, r.body.optString("nick").trim(), text.take(500), now())
                            s.messages += m
                            events += JSONObject().put("type", "message").put("message", s.msgJson(m, false))
                            json(s.msgJson(m, admin))
                        }
                    }
                }
                r.at("POST", "chat", "report") -> {
                    val id = r.body.optLong("message_id")
                    if (s.messages.none { it.id == id }) err(404, "없는 글")
                    else { s.reports += JSONObject().put("message_id", id).put("device", r.body.optString("device")).put("ts", now()); ok() }
                }
                r.at("DELETE", "chat", "messages", "*") -> {
                    val id = r.segs[2].toLongOrNull()
                    when {
                        !admin -> err(403, "운영자만 할 수 있어요")
                        !s.messages.removeAll { it.id == id } -> err(404, "없는 글")
                        else -> { events += JSONObject().put("type", "delete").put("id", id); ok() }
                    }
                }
                r.at("POST", "chat", "ban") -> {
                    val dev = r.body.optString("device")
                    when {
                        !admin -> err(403, "운영자만 할 수 있어요")
                        dev.isBlank() -> err(400, "기기가 없어요")
                        else -> {
                            s.bans += dev
                            if (r.body.optBoolean("delete_all")) {
                                val gone = s.messages.filter { it.device == dev }
                                s.messages.removeAll(gone)
                                gone.forEach { events += JSONObject().put("type", "delete").put("id", it.id) }
                            }
                            ok()
                        }
                    }
                }
                else -> notFound()
            }
        }
        events.forEach { broadcast(it) }
        return resp
    }

    // ── 데이터 API :5022 — 김프, 데이터, 종류별 알람, 포트폴리오, 기기 ──
    private fun data(r: Req): MockResponse = synchronized(lock) { dataLocked(r) }

    private fun dataLocked(r: Req): MockResponse {
        val s = st
        return when {
            r.at("GET", "kimchi") -> {
                val k = r.q("krw") ?: "upbit"; val u = r.q("usd") ?: "bybit"
                if (k !in s.krw || u !in s.usdFactor) err(400, "모르는 거래소") else json(s.kimchi(k, u))
            }
            r.at("POST", "kimchi", "coins") -> {
                val c = r.body.optString("coin").trim().uppercase()
                when {
                    c.isEmpty() -> err(400, "코인을 입력하세요")
                    c in s.kimchiCoins -> err(400, "이미 있는 코인이에요")
                    s.krw.getValue("upbit")[c] == null || s.usdPrice("binance", c) == null -> err(400, "$c 은(는) 업비트·바이낸스 양쪽에 없어요")
                    else -> { s.kimchiCoins += c; json(JSONObject().put("ok", true).put("coins", JSONArray(s.kimchiCoins))) }
                }
            }
            r.at("DELETE", "kimchi", "coins", "*") ->
                if (s.kimchiCoins.remove(r.segs[2].uppercase())) json(JSONObject().put("ok", true).put("coins", JSONArray(s.kimchiCoins)))
                else err(404, "목록에 없는 코인이에요")
            r.at("GET", "data") -> json(s.data())
            r.segs.size in 2..3 && r.segs[1] == "alerts" && r.segs[0] in s.alerts -> {
                val list = s.alerts.getValue(r.segs[0])
                val a = r.segs.getOrNull(2)?.let { id -> list.firstOrNull { it.optString("id") == id } }
                when {
                    r.at("POST", "*", "alerts") -> {
                        val n = JSONObject().put("id", s.newId()).put("enabled", true).put("created", s.nowSec())
                        merge(n, r.body); list += n; json(n)
                    }
                    r.at("PUT", "*", "alerts", "*") -> if (a == null) err(404, "없는 알람") else { merge(a, r.body); json(a) }
                    r.at("DELETE", "*", "alerts", "*") -> if (a == null) err(404, "없는 알람") else { list.remove(a); ok() }
                    else -> notFound()
                }
            }
            r.at("POST", "portfolio", "quotes") -> {
                val quotes = JSONObject()
                r.body.optJSONArray("items")?.let { items ->
                    for (i in 0 until items.length()) {
                        val it = items.getJSONObject(i); val ex = it.optString("ex"); val coin = it.optString("coin")
                        s.quote(ex, coin)?.let { q -> quotes.put("$ex:$coin", JSONObject().put("price", q.first).put("name", q.second ?: coin)) }
                    }
                }
                json(JSONObject().put("quotes", quotes).put("usd_krw", s.usdKrw)
                    .put("alerts", JSONArray(s.alerts.getValue("port"))).put("ts", s.nowSec()))
            }
            r.at("GET", "portfolio", "search") -> {
                val q = (r.q("q") ?: "").trim().lowercase(Locale.ROOT)
                val listing = s.stocks[r.q("market")] ?: return err(400, "market 은 us 또는 kr")
                val hits = if (q.isEmpty()) emptyMap() else listing.filter { (sym, st) ->
                    sym.lowercase(Locale.ROOT).contains(q) || st.name.lowercase(Locale.ROOT).contains(q) }
                json(JSONObject().put("results", JSONArray(hits.entries.take(10).map {
                    JSONObject().put("symbol", it.key).put("name", it.value.name) })))
            }
            r.at("GET", "portfolio", "price") -> {
                val ex = r.q("ex") ?: ""; val coin = r.q("coin") ?: ""
                val q = s.quote(ex, coin) ?: s.quote(ex, coin.uppercase()) ?: return err(404, "$ex 에 $coin 이(가) 없어요")
                json(JSONObject().put("price", q.first).put("name", q.second ?: coin.uppercase()))
            }
            r.at("POST", "devices") -> {
                val dev = r.body.optString("device"); val tok = r.body.optString("token")
                if (dev.isBlank() || tok.isBlank()) err(400, "device 와 token 이 필요해요")
                else {
                    s.devices[dev] = JSONObject(r.body.toString()).put("ts", s.nowSec())
                        .put("device_header", r.header("X-Inder-Device") ?: JSONObject.NULL)
                    json(JSONObject().put("ok", true).put("device", dev).put("devices", s.devices.size))
                }
            }
            else -> notFound()
        }
    }

    // ── 청산 호스트 :5023 ──
    private fun liq(r: Req): MockResponse = synchronized(lock) { liqLocked(r) }

    private fun liqLocked(r: Req): MockResponse {
        val s = st
        return when {
            r.at("GET", "api", "map") -> {
                val pct = r.q("pct")?.toIntOrNull()
                if (pct == null || pct !in 1..50) err(400, "pct 는 1~50") else json(s.liqMap(pct))
            }
            r.at("GET", "api", "levels") -> json(s.liqLevels(r.q("pct")?.toDoubleOrNull() ?: 15.0, r.q("top")?.toIntOrNull() ?: 3))
            r.method == "GET" && r.segs.isEmpty() ->
                MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(s.liqPage())
            else -> notFound()
        }
    }

    // ── 바이비트 공개 시세 API :5024 (/v5/market/tickers, category=linear) ──
    private fun ticker(r: Req): MockResponse = synchronized(lock) { tickerLocked(r) }

    private fun tickerLocked(r: Req): MockResponse {
        val s = st
        if (!r.at("GET", "v5", "market", "tickers")) return notFound()
        fun num(d: Double) = java.math.BigDecimal(d).round(java.math.MathContext(10)).stripTrailingZeros().toPlainString()
        fun fail(msg: String) = json(JSONObject().put("retCode", 10001).put("retMsg", msg)
            .put("result", JSONObject().put("category", "").put("list", JSONArray())).put("time", System.currentTimeMillis()))
        // Only linear is accepted here, while the public tickers endpoint also serves spot,
        // inverse and option.
        if (r.q("category") != "linear") return fail("params error: category")
        val sym = r.q("symbol")?.uppercase()
        val coins = if (sym == null) s.perps.toList() else listOfNotNull(sym.removeSuffix("USDT").takeIf { sym.endsWith("USDT") && it in s.perps })
        if (coins.isEmpty()) return fail("params error: symbol invalid")
        val list = JSONArray()
        for (c in coins) {
            val last = s.usdPrice("bybit", c) ?: continue
            val prev = s.prev24h[c]?.let { it * s.usdFactor.getValue("bybit") } ?: last
            // Only four fields are sent per symbol, while the public endpoint also returns bid,
            // ask, 24-hour high, low and volume.
            list.put(JSONObject().put("symbol", "${c}USDT").put("lastPrice", num(last)).put("prevPrice24h", num(prev))
                .put("price24hPcnt", num(last / prev - 1)))
        }
        return json(JSONObject().put("retCode", 0).put("retMsg", "OK")
            .put("result", JSONObject().put("category", "linear").put("list", list)).put("time", System.currentTimeMillis()))
    }
}

/** 따로 띄울 때: 다섯 서버를 띄우고 기다린다. */
fun main() {
    StubServers.start()
    println("스텁 서버: ${StubServers.HOST}:5020~5024 (운영자 코드 ${StubServers.ADMIN_CODE})")
    Thread.currentThread().join()
}
