/*
 * Holds one portfolio position (exchange id, coin, buy price, quantity) and converts it to and
 * from a JSON object for storage.
 */
package com.torrolix.alarm

import org.json.JSONObject

data class Holding(val id: String, val ex: String, val coin: String, val buy: Double, val qty: Double) {
    val quote get() = PortEx.quote(ex)
    /**
     * Joins exchange and coin, e.g. upbit:BTC, so the same coin on two exchanges stays distinct.
     */
    val key get() = "$ex:$coin"
    fun toJson() = JSONObject().put("id", id).put("ex", ex).put("coin", coin).put("buy", buy).put("qty", qty)
    companion object {
        fun from(o: JSONObject) = Holding(o.getString("id"), o.getString("ex"), o.getString("coin"),
            o.getDouble("buy"), o.getDouble("qty"))
    }
}
