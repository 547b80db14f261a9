/*
 * Stores signal toggles, per-timeframe toggles, alarm modes, ticker toggles, the push token and
 * the last signal text in one private SharedPreferences file, using prefixed string keys. Each
 * call reopens the file through sp, and each setter writes with apply. Missing boolean keys read
 * as true, so an unset switch counts as on.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences

/** 사용자 설정 저장소 (토글·모드는 폰 로컬에만 저장된다). */
object Prefs {
    private const val FILE = "inder_prefs"
    private const val KEY_TOKEN = "fcm_token"
    private const val KEY_LAST = "last_signal"

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // (신호id, 타임프레임) 키 / 신호 전체 on·off (기본 ON).
    fun isEnabled(ctx: Context, signalId: String, tf: Timeframe): Boolean =
        sp(ctx).getBoolean("on:$signalId:${tf.name}", true)

    /**
     * The key adds the timeframe name, so it never clashes with the signal-wide "on:$signalId"
     * key, and the two switches are stored independently.
     */
    fun setEnabled(ctx: Context, signalId: String, tf: Timeframe, on: Boolean) =
        sp(ctx).edit().putBoolean("on:$signalId:${tf.name}", on).apply()

    fun isSignalOn(ctx: Context, signalId: String): Boolean =
        sp(ctx).getBoolean("on:$signalId", true)

    fun setSignalOn(ctx: Context, signalId: String, on: Boolean) =
        sp(ctx).edit().putBoolean("on:$signalId", on).apply()

    // 신호 모드 (저장값이 없거나 잘못되면 FOLLOW_PHONE)
    fun mode(ctx: Context, signalId: String): AlarmMode =
        runCatching { AlarmMode.valueOf(sp(ctx).getString("mode:$signalId", null)!!) }
            .getOrDefault(AlarmMode.FOLLOW_PHONE)

    /**
     * The mode is saved by enum name and read back with valueOf, so renaming a constant makes old
     * values read as FOLLOW_PHONE.
     */
    fun setMode(ctx: Context, signalId: String, mode: AlarmMode) =
        sp(ctx).edit().putString("mode:$signalId", mode.name).apply()

    // 티커 on/off
    fun isTickerEnabled(ctx: Context, code: String): Boolean =
        sp(ctx).getBoolean("ticker:$code", true)

    /**
     * The "ticker:" prefix keeps ticker codes apart from signal ids, even if the strings match.
     */
    fun setTickerEnabled(ctx: Context, code: String, on: Boolean) =
        sp(ctx).edit().putBoolean("ticker:$code", on).apply()

    // FCM 토큰 / 마지막 신호
    fun token(ctx: Context): String? = sp(ctx).getString(KEY_TOKEN, null)
    fun setToken(ctx: Context, token: String) =
        sp(ctx).edit().putString(KEY_TOKEN, token).apply()

    fun lastSignal(ctx: Context): String? = sp(ctx).getString(KEY_LAST, null)
    /**
     * Only one text is kept, and each call overwrites the previous one.
     */
    fun setLastSignal(ctx: Context, text: String) =
        sp(ctx).edit().putString(KEY_LAST, text).apply()
}
