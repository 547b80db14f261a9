package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** 토론장 설정 + 설치별 기기ID (폰에만 저장). */
object ChatPrefs {
    fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("inder_chat", Context.MODE_PRIVATE)

    // 처음 부를 때 한 번 만들어 저장하고, 이후엔 같은 값을 돌려준다.
    fun deviceId(ctx: Context): String = sp(ctx).getString("device_id", null)
        ?: UUID.randomUUID().toString().replace("-", "").also { sp(ctx).edit().putString("device_id", it).apply() }

    fun nick(ctx: Context): String = sp(ctx).getString("nick", "") ?: ""
    fun setNick(ctx: Context, nick: String) = sp(ctx).edit().putString("nick", nick).apply()

    fun adminCode(ctx: Context): String = sp(ctx).getString("admin_code", "") ?: ""
    fun setAdminCode(ctx: Context, code: String) = sp(ctx).edit().putString("admin_code", code).apply()
}
