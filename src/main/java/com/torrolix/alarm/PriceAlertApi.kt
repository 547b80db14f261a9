/*
 * Sends each alert-server call through DataApi.request with ServerConfig.BASE and
 * ServerConfig.SECRET and parses the JSON reply into PriceAlert values, a Boolean or a price pair.
 * The result reaches the caller's callback through DataApi.run, which also receives anything the
 * parsing block throws.
 */
package com.torrolix.alarm

import java.net.URLEncoder
import org.json.JSONObject

/**
 * 알람 서버의 가격 알람 API 클라이언트 (요청·콜백은 DataApi 의 것을 그대로 쓴다).
 *
 * 경로:
 *  · GET    /alerts                        → {"alerts": [알람...]}
 *  · POST   /alerts                        → 만든 알람
 *  · PUT    /alerts/{id}                   → 고친 알람 (보낸 필드만 바뀜)
 *  · DELETE /alerts/{id}                   → {"ok": true}
 *  · GET    /price?exchange=&coin=         → {"price": p, "name": 종목명|null}, 없는 종목은 404
 * 오류 응답은 {"error": "..."} — 그 문구가 콜백의 오류로 간다.
 */
object PriceAlertApi {

    // 가격 알람 목록
    fun list(cb: (List<PriceAlert>?, String?) -> Unit) =
        run(cb) {
            // The alerts array is required: a reply without it makes getJSONArray throw rather
            // than produce an empty list.
            val o = JSONObject(request("GET", "/alerts"))
            o.getJSONArray("alerts").objects().map { PriceAlert.fromJson(it) }
        }

    // 새 알람 — 서버가 id 를 붙여 돌려준다
    fun create(body: JSONObject, cb: (PriceAlert?, String?) -> Unit) =
        run(cb) { PriceAlert.fromJson(JSONObject(request("POST", "/alerts", body))) }

    // 알람 수정
    fun update(id: String, body: JSONObject, cb: (PriceAlert?, String?) -> Unit) =
        run(cb) { PriceAlert.fromJson(JSONObject(request("PUT", "/alerts/${enc(id)}", body))) }

    // 켜기/끄기 — enabled 만 보낸다
    fun setEnabled(id: String, on: Boolean, cb: (PriceAlert?, String?) -> Unit) =
        update(id, JSONObject().put("enabled", on), cb)

    /**
     * A reply without ok still counts as success, since optBoolean falls back to true.
     */
    fun delete(id: String, cb: (Boolean?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/alerts/${enc(id)}")).optBoolean("ok", true) }

    /** 현재가 조회 → (가격, 종목명). 종목명은 주식처럼 이름이 있을 때만. */
    fun price(exchange: Exchange, coin: String, cb: (Pair<Double, String?>?, String?) -> Unit) =
        run(cb) {
            // Coin is URL-encoded so that characters such as & or spaces stay inside its own query
            // parameter.
            val o = JSONObject(request("GET", "/price?exchange=${exchange.id}&coin=${enc(coin)}"))
            // A reply with no numeric price throws instead of returning, so a pair is never
            // produced without a price.
            val p = o.doubleOrNull("price") ?: throw IllegalStateException("가격 없음")
            // optString gives the text "null" for a JSON null and an empty string for a missing
            // key. Both of these, and blank names, become a null name.
            val name = o.optString("name").takeIf { it.isNotBlank() && it != "null" }
            p to name
        }

    /**
     * Form-style encoding, so a space becomes +. Ids pass through it before being placed in the
     * path.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun <T> run(cb: (T?, String?) -> Unit, work: () -> T) = DataApi.run(cb, work)

    /**
     * The body is optional; list, delete and price send none.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): String =
        DataApi.request(method, path, body, ServerConfig.BASE, ServerConfig.SECRET)
}
