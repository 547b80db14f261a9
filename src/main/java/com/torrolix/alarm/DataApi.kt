/*
 * Runs each data-server call as a background job. run hands the work to a two-thread pool, where
 * request or liqGet makes a blocking HTTP exchange and returns the body. The parsed JSONObject, or
 * an error message, is then posted back to the main looper. Every public method returns at once,
 * and its callback fires later on the main thread with exactly one of its two arguments non-null.
 * liqGet talks to a separate host and authenticates with X-Pass rather than the X-Inder headers
 * that request adds.
 */
package com.torrolix.alarm

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// Inder 데이터 API 클라이언트 (HttpURLConnection 직접 사용, 결과는 메인 스레드 콜백으로 전달)
object DataApi {

    // 데이터 API 서버 — 인증은 X-Inder-Secret 헤더
    private val BASE = ServerConfig.DATA
    private const val TAG = "InderDataApi"
    /**
     * Two worker threads, so at most two requests are in flight and later calls wait in the queue;
     * callbacks can arrive in a different order from the calls.
     */
    private val exec = Executors.newFixedThreadPool(2)
    /**
     * Bound to the main looper so every callback runs on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // 김치프리미엄 조회
    fun kimchi(krw: String, usd: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/kimchi?krw=$krw&usd=$usd")) }

    fun addCoin(coin: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/kimchi/coins", JSONObject().put("coin", coin))) }

    fun removeCoin(coin: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/kimchi/coins/$coin")) }

    // 김치프리미엄 알람 CRUD
    fun kimchiAlertSave(id: String?, body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) {
            // A null id means a new alert and POSTs to the collection; otherwise it PUTs to
            // /kimchi/alerts/<id> to replace that one.
            val method = if (id == null) "POST" else "PUT"
            val path = if (id == null) "/kimchi/alerts" else "/kimchi/alerts/$id"
            JSONObject(request(method, path, body))
        }

    fun kimchiAlertDelete(id: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/kimchi/alerts/$id")) }

    // 코인 데이터 조회
    fun data(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/data")) }

    // 청산 히트맵 조회
    fun liqmap(pct: Int, cb: (JSONObject?, String?) -> Unit) =
        liqGet("/api/map?pct=$pct", cb)

    // 청산 레벨 조회
    fun liqLevels(cb: (JSONObject?, String?) -> Unit) =
        liqGet("/api/levels?pct=15&top=3", cb)

    // 청산 호스트 GET(인증: X-Pass)
    private fun liqGet(path: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) {
            val url = URL(ServerConfig.LIQ + path)
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("X-Pass", "YOUR_LIQ_PASS")
                val code = conn.responseCode
                // Status 400 and above reads the error stream, which can be null; text then falls
                // back to empty.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                if (code >= 400) {
                    // 503 gets its own message, and any other error, e.g. 500, becomes "서버 오류
                    // 500"; unlike request, the error body is never parsed here.
                    val msg = if (code == 503) "청산 맵 준비 중" else "서버 오류 $code"
                    throw IllegalStateException(msg)
                }
                // A success body that is not a JSON object throws JSONException, which run reports
                // through the callback.
                JSONObject(text)
            } finally { conn.disconnect() }
        }

    // 숏 알람 CRUD
    fun shortsAlertSave(id: String?, body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) {
            val method = if (id == null) "POST" else "PUT"
            val path = if (id == null) "/shorts/alerts" else "/shorts/alerts/$id"
            JSONObject(request(method, path, body))
        }

    fun shortsAlertDelete(id: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/shorts/alerts/$id")) }

    // 알람 공용 CRUD — kind별 경로(/<kind>/alerts)
    fun alertSave(kind: String, id: String?, body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) {
            // Same POST-or-PUT rule as the kimchi and shorts variants, with kind as the first path
            // segment: kind "shorts" and id "7" give PUT /shorts/alerts/7.
            val method = if (id == null) "POST" else "PUT"
            val path = if (id == null) "/$kind/alerts" else "/$kind/alerts/$id"
            JSONObject(request(method, path, body))
        }

    fun alertDelete(kind: String, id: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/$kind/alerts/$id")) }

    // 포트폴리오 시세 — items=[(ex,coin)...]
    fun portQuotes(items: List<Pair<String, String>>, cb: (JSONObject?, String?) -> Unit) =
        run(cb) {
            val arr = JSONArray()
            // Each pair becomes {"ex": first, "coin": second}; an empty list sends {"items": []}.
            items.forEach { arr.put(JSONObject().put("ex", it.first).put("coin", it.second)) }
            JSONObject(request("POST", "/portfolio/quotes", JSONObject().put("items", arr)))
        }

    // 코인/티커 검색
    fun portSearch(q: String, market: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) {
            // Only q is URL-encoded; market goes into the query as given.
            val qq = java.net.URLEncoder.encode(q, "UTF-8")
            JSONObject(request("GET", "/portfolio/search?market=$market&q=$qq"))
        }

    // 단일 현재가 조회
    fun portPrice(ex: String, coin: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) {
            val qq = java.net.URLEncoder.encode(coin, "UTF-8")
            JSONObject(request("GET", "/portfolio/price?ex=$ex&coin=$qq"))
        }

    // 디바이스 등록(기기ID↔토큰)
    fun registerDevice(body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/devices", body)) }

    // PriceAlertApi 도 같은 방식으로 알람 서버를 부른다 (base·secret 만 다름)
    internal fun <T> run(cb: (T?, String?) -> Unit, work: () -> T) {
        // Any Throwable from work is captured by runCatching, so a failing request never escapes
        // the worker thread.
        exec.execute {
            val r = runCatching { work() }
            // Both outcomes are posted to the main thread; a failure passes null plus the
            // exception message, or "오류" when the message is null.
            main.post {
                r.onSuccess { cb(it, null) }
                r.onFailure {
                    Log.w(TAG, "api fail", it)
                    cb(null, it.message ?: "오류")
                }
            }
        }
    }

    /**
     * Blocking, so it must run off the main thread, which run provides; base and secret default to
     * the data server.
     */
    internal fun request(method: String, path: String, body: JSONObject? = null,
                         base: String = BASE, secret: String = "YOUR_SERVER_SECRET"): String {
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("X-Inder-Secret", secret) // 인증
            // The header is left out until Device.init has cached a non-empty id.
            if (Device.id.isNotEmpty()) setRequestProperty("X-Inder-Device", Device.id) // 기기 식별
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Getting the output stream opens the connection, so every header has to be set
                // before this write.
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        try {
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (code >= 400) {
                // An error body like {"error":"no coin"} yields "no coin"; a non-JSON body or a
                // missing or blank error field falls back to "서버 오류 <code>".
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw IllegalStateException(if (!msg.isNullOrBlank()) msg else "서버 오류 $code")
            }
            return text
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            conn.disconnect()
        }
    }
}

/**
 * Throws JSONException if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
/**
 * Null when the key is missing, JSON null, or not numeric (optDouble then gives NaN); {"p":"1.5"}
 * gives 1.5.
 */
fun JSONObject.doubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null
