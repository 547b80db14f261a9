/*
 * One price with its 24-hour change in percent, formatted for display.
 */
package com.torrolix.alarm

import java.util.Locale

/** 시세 한 건: 최근가 + 24시간 등락률(%). */
data class Quote(val price: Double, val changePct: Double) {
    /**
     * Always formatted as a USDT amount.
     */
    fun priceText(): String = PriceAlert.formatPrice(price, "USDT")
    // 예: 2.345 → "+2.35%"
    fun changeText(): String = String.format(Locale.US, "%+.2f%%", changePct)
}
