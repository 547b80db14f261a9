// 푸시 서비스 수신 서비스의 대역(stand-in): 앱이 재정의하는 두 콜백만 둔 android.app.Service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    /**
     * Nothing here calls onMessageReceived; the real service hands incoming data messages to it.
     */
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
