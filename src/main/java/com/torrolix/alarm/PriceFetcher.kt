/*
 * Makes one blocking GET to the ticker endpoint per call and turns the matching row into a Quote.
 * A non-200 status, nonzero retCode, missing list, unmatched symbol or unparsable price returns
 * null. A thrown exception is logged and also returns null.
 */
package com.torrolix.alarm

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 바이비트 공개 시세 API (USDT 무기한, category=linear) 에서 최근가와 24시간 등락률을 읽는다.
 * 블로킹 호출 — 부르는 쪽이 자기 백그라운드 스레드에서 부른다.
 */
object PriceFetcher {
    private const val TAG = "InderPrice"

    /** 예: "BTCUSDT" → Quote(최근가, 등락률 %). 실패하거나 없는 심볼이면 null. */
    fun fetch(symbol: String): Quote? = runCatching {
        // Trimmed and uppercased, so " btcusdt " is requested as BTCUSDT.
        val sym = URLEncoder.encode(symbol.trim().uppercase(), "UTF-8")
        val conn = (URL("${ServerConfig.TICKER}/v5/market/tickers?category=linear&symbol=$sym")
            .openConnection() as HttpURLConnection).apply {
            // Six-second connect and read limits stop a stalled request from blocking the caller
            // indefinitely. A timeout throws and ends as null.
            connectTimeout = 6_000
            readTimeout = 6_000
        }
        try {
            // Early returns like this one skip logging but still run the finally block.
            if (conn.responseCode != 200) return@runCatching null
            val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // retCode 0 이 아니면 (없는 심볼 등) 실패
            if (o.optInt("retCode", -1) != 0) return@runCatching null
            val list = o.optJSONObject("result")?.optJSONArray("list") ?: return@runCatching null
            // The row whose symbol equals the trimmed input, ignoring case, is picked.
            val t = list.objects().firstOrNull { it.optString("symbol").equals(symbol.trim(), ignoreCase = true) }
                ?: return@runCatching null
            // 숫자는 문자열로 온다. price24hPcnt 는 비율(0.0123 = +1.23%)
            val price = t.optString("lastPrice").toDoubleOrNull() ?: return@runCatching null
            // Unlike price, a missing change falls back to 0.0. Example: 0.0123 becomes 1.23.
            val pct = t.optString("price24hPcnt").toDoubleOrNull() ?: 0.0
            Quote(price, pct * 100)
        } finally {
            // Runs on every exit, including early returns and exceptions.
            conn.disconnect()
        }
    }.onFailure { Log.w(TAG, "fetch fail $symbol", it) }.getOrNull()
}
