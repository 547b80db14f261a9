// 푸시 서비스(Firebase Cloud Messaging) 클라이언트의 대역(stand-in). 실제 라이브러리는 여기서 받을 수 없어
// 앱이 부르는 멤버만 둔다: getInstance().token → Task(addOnCompleteListener, isSuccessful, result).
// 토큰은 설치마다 한 번 무작위로 만들어 앱 저장소에 둔다.
package com.google.firebase.messaging

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class FirebaseMessaging private constructor(private val ctx: Context) {

    /** 완료된 작업 한 건. 리스너는 실제처럼 메인 스레드에서 나중에 불린다. */
    class Task<T>(val isSuccessful: Boolean, val result: T) {
        fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
            Handler(Looper.getMainLooper()).post { listener(this) }; return this
        }
    }

    val token: Task<String>
        get() {
            val sp = ctx.getSharedPreferences("push_stub", Context.MODE_PRIVATE)
            val tok = sp.getString("token", null)
                ?: UUID.randomUUID().toString().replace("-", "").also { sp.edit().putString("token", it).apply() }
            // Always succeeds with a locally made hex string; the real token task can fail, and
            // its token comes from the push service.
            return Task(true, tok)
        }

    companion object {
        fun getInstance(): FirebaseMessaging {
            // 앱 컨텍스트는 현재 Application 에서 얻는다 (실제 라이브러리는 초기화 때 받는다).
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
            return FirebaseMessaging(app)
        }
    }
}
