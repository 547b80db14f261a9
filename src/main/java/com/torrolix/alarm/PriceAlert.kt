/*
 * Holds one price alert, builds it from JSON and formats prices by the exchange's quote currency.
 * fromJson accepts alternate field names and turns missing values into defaults, and modeById and
 * modeId map modes to strings and back. name sits outside the constructor, so equals, hashCode and
 * copy ignore it, and fromJson sets it after construction.
 */
package com.torrolix.alarm

import java.util.Locale

import org.json.JSONObject

/**
 * 가격 알림 항목.
 * priceNow 는 마지막으로 관측한 현재가를 담는다.
 */
data class PriceAlert(
    val id: String,
    val exchange: Exchange,  // 어느 거래소
    val coin: String,
    val price: Double,
    val condition: Condition,
    val repeat: AlertRepeat,
    val mode: AlarmMode,
    val memo: String,
    val enabled: Boolean,
    val priceNow: Double?,   // 마지막으로 관측한 현재가
) {
    /** 사용자 정의 표시이름 (null 이면 종목명으로 표시). */
    var name: String? = null

    /**
     * Falls back to coin when no custom name is set.
     */
    val displayCoin: String get() = name ?: coin

    /** 가격 표기 (기본값은 알림 가격) */
    fun priceText(p: Double = price): String =
        formatPrice(p, exchange.quote)

    fun conditionText(): String =
        "${priceText()} ${exchange.quote} ${condition.label}"

    /**
     * For example, formatPrice(1234.0, "USDT") formats "1,234.0" and strips it to "1,234", 1234.56
     * gives "1,234.6", and "KRW" with 99.5 gives "99.50".
     */
    companion object {
        /**
         * 가격 표기 — 원화: 100 이상 정수, 미만 소수 2자리 /
         * 그 외: 1000 이상 소수 1자리(.0 제거), 1 이상 소수 2자리, 미만 소수 4자리
         */
        fun formatPrice(p: Double, quote: String): String =
            if (quote == "KRW") String.format(Locale.US, if (p >= 100) "%,.0f" else "%,.2f", p)
            else if (p >= 1000) String.format(Locale.US, "%,.1f", p).removeSuffix(".0")
            else if (p >= 1) String.format(Locale.US, "%.2f", p)
            else String.format(Locale.US, "%.4f", p)

        /**
         * getString("id") throws if the id is missing. A missing price becomes NaN, and a missing
         * price_now becomes null. A memo read as the text "null" becomes empty.
         */
        fun fromJson(o: JSONObject): PriceAlert =
            PriceAlert(
                id = o.getString("id"),
                exchange = Exchange.byId(o.optString("ex", o.optString("exchange"))),
                coin = o.optString("coin"),
                price = o.optDouble(if (o.has("value")) "value" else "price"),
                condition = Condition.byId(o.optString("cond", o.optString("condition"))),
                repeat = AlertRepeat.byId(o.optString("repeat")),
                mode = modeById(o.optString("mode")),
                memo = o.optString("memo").takeIf { it != "null" } ?: "",
                enabled = o.optBoolean("enabled", true),
                priceNow = o.optDouble("price_now").takeUnless { it.isNaN() },
            ).also {
                // A blank name, or the text "null", leaves name null.
                val n = o.optString("name"); it.name = n.takeIf { v -> v.isNotBlank() && v != "null" }
            }

        /**
         * Any unknown or empty id, including "phone", maps to FOLLOW_PHONE.
         */
        fun modeById(id: String?) = when (id) {
            "silent" -> AlarmMode.SILENT
            "vibrate" -> AlarmMode.VIBRATE
            "force" -> AlarmMode.FORCE
            else -> AlarmMode.FOLLOW_PHONE
        }

        /**
         * This is the inverse of modeById, so every mode survives a round trip.
         */
        fun modeId(m: AlarmMode) = when (m) {
            AlarmMode.SILENT -> "silent"
            AlarmMode.VIBRATE -> "vibrate"
            AlarmMode.FOLLOW_PHONE -> "phone"
            AlarmMode.FORCE -> "force"
        }
    }
}
