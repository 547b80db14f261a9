/*
 * Keeps all holdings as one JSON array string in shared preferences; every change reads the whole
 * list, edits it and writes it all back.
 */
package com.torrolix.alarm

import android.content.Context
import org.json.JSONArray

object HoldingStore {
    private const val KEY = "portfolio"
    private fun sp(ctx: Context) = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    /**
     * Any parse failure, even in a single entry, yields an empty list.
     */
    fun all(ctx: Context): List<Holding> = try {
        val a = JSONArray(sp(ctx).getString(KEY, "[]"))
        (0 until a.length()).map { Holding.from(a.getJSONObject(it)) }
    } catch (e: Throwable) { emptyList() }

    fun save(ctx: Context, list: List<Holding>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }
        sp(ctx).edit().putString(KEY, a.toString()).apply()
    }

    fun upsert(ctx: Context, h: Holding) {
        // Dropping the entry with the same id first makes this replace rather than duplicate; the
        // saved holding moves to the end of the list.
        val list = all(ctx).filter { it.id != h.id }; save(ctx, list + h)
    }

    fun remove(ctx: Context, id: String) = save(ctx, all(ctx).filter { it.id != id })
}
