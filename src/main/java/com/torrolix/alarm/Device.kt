/*
 * Holds the per-install device id, loaded lazily from ChatPrefs and cached in a volatile field
 * that DataApi.request reads for its device header. register first makes sure the id is loaded,
 * then sends it with a non-blank push token, the device model and the app version to
 * DataApi.registerDevice, only logging the result.
 */
package com.torrolix.alarm

import android.content.Context
import org.json.JSONObject

// 설치별 기기ID. 서버 호출 시 X-Inder-Device 헤더로 전송된다.
object Device {
    @Volatile var id: String = ""

    // 기기ID를 한 번 불러와 캐시한다.
    fun init(ctx: Context): String {
        // Only a non-empty result stays cached, so an empty id is read again on the next call.
        if (id.isEmpty()) id = ChatPrefs.deviceId(ctx.applicationContext)
        return id
    }

    // 기기ID와 토큰을 서버에 등록한다.
    fun register(ctx: Context, token: String?) {
        val did = init(ctx)
        // The id is already cached by this point, so requests carry it even when registration is
        // skipped.
        if (token.isNullOrBlank()) return
        val ver = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
        val body = JSONObject()
            .put("device", did)
            .put("token", token)
            .put("model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim())
            .put("app", ver)
        DataApi.registerDevice(body) { o, e ->
            if (e != null) android.util.Log.w("InderDevice", "register fail: $e")
            else android.util.Log.d("InderDevice", "registered: $o")
        }
    }
}
