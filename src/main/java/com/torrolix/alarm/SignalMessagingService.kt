package com.torrolix.alarm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * 시그널 푸시 수신. 푸시는 data 전용으로 온다(알림 종류를 이 앱이 결정).
 *
 * 정책:
 *  - 예약(reminder)은 저장만 하고 결과를 로그로 남긴다.
 *  - 가격 계열 신호(가격/김프/숏/탐욕/고액/청산)는 가격/price 또는 FORCE 모드면 전체화면 알람, 아니면 상단 배너.
 *  - 그 외 스톱캐스트는 종목·시그널·타임프레임 토글 + 개별 알림방식을 따른다.
 */
class SignalMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "InderFCM"
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        Log.d(TAG, "signal received: $d")

        // 예약 ("예약"/"reminder") — 저장 후 결과만 로그로 남긴다
        if (d["type"]?.trim()?.lowercase() in setOf("예약", "reminder")) {
            val saved = ReminderStore.fromPush(this, d)
            // A null result means the push could not be turned into a reminder. It is logged, and
            // nothing is shown.
            Log.d(TAG, if (saved != null) "reminder registered: ${saved.title} ${saved.scheduleText()}" else "reminder invalid: $d")
            return
        }

        // 1) 가격 계열 신호 — 알림 방식은 푸시의 mode 를 따른다.
        if (d["type"]?.trim()?.lowercase() in setOf("가격", "price", "김프", "숏", "탐욕", "고액", "청산")) {
            // "가격/price" 신호는 강제로 전체화면 알람. 그 외 kind(김프/숏/탐욕/고액/청산)는 푸시의 mode 를 따름.
            val mode = PriceAlert.modeById(d["mode"])
            // A missing or blank signal value falls back to a generic title, so the alarm never
            // shows an empty heading.
            val title = d["signal"]?.takeIf { it.isNotBlank() } ?: "가격 알람"
            // 설정가를 먼저 표시하고, 메시지는 뒤에 합친다(빈 값·중복 제외).
            val msg = listOfNotNull(
                d["target"]?.let { "설정가 $it ${d["condition"] ?: ""}" },
                d["message"],
            ).filter { it.isNotBlank() }.distinct().joinToString(" · ")
            // "가격" and "price" always take the full-screen alarm whatever the mode. The other
            // kinds get it only in FORCE mode and otherwise show a banner.
            val isPrice = d["type"]?.trim()?.lowercase() in setOf("가격", "price")
            if (isPrice || mode == AlarmMode.FORCE) {
                AlarmService.start(this, title, d["exchange"] ?: "", d["ticker"] ?: "", d["price"] ?: "", msg, mode)
            } else {
                Banner.show(this, title, d["ticker"] ?: "", d["price"] ?: "", listOf(d["exchange"] ?: "", msg).filter { it.isNotBlank() }.joinToString(" · "), mode)
            }
            return
        }

        // 2) 스톱캐스트 신호 (타임프레임 + kind 기준)
        val signal = d["signal"]?.trim()?.takeIf { it.isNotBlank() } ?: "괴리율"
        val tf = Timeframe.fromTv(d["interval"])
        val ticker = d["ticker"]?.trim().orEmpty()
        val price = d["price"]?.trim().orEmpty()
        val message = d["message"]?.trim().orEmpty()

        // Tickers that cannot be resolved are dropped before any preference lookup.
        val tk = Tickers.fromTv(this, ticker) ?: run {
            Log.d(TAG, "skip: unknown ticker '$ticker'")
            return
        }
        if (!Prefs.isTickerEnabled(this, tk.code)) {          // 이 종목 수신 OFF면 차단
            Log.d(TAG, "skip: ticker ${tk.code} is off")
            return
        }
        val known = Signals.find(signal)
        // A signal id not in Signals.ALL skips the single-switch check, so only the ticker and
        // timeframe toggles can block it.
        if (known != null && !known.hasTimeframes && !Prefs.isSignalOn(this, signal)) {
            // 타임프레임 없는 신호: 설정 카드의 단일 스위치로 켬/끔
            Log.d(TAG, "skip: $signal is off")
            return
        }
        // When the interval is missing or unrecognised, tf is null and no per-timeframe toggle is
        // checked.
        if (tf != null && !Prefs.isEnabled(this, signal, tf)) {
            Log.d(TAG, "skip: $signal ${tf.label} is off")
            return
        }

        val mode = Prefs.mode(this, signal)
        // 타임프레임 없는 신호는 FORCE 모드가 아니면 상단 배너로 알린다.
        if (known != null && !known.hasTimeframes && mode != AlarmMode.FORCE) {
            Banner.show(this, Signals.label(signal), tk.symbol, price, message, mode)
        } else {
            val body = Signals.label(signal)
            // An unmapped interval is shown as its raw trimmed text, which is empty when absent.
            val tfLabel = tf?.label ?: d["interval"]?.trim().orEmpty()
            AlarmService.start(this, body, tfLabel, tk.symbol, price, message, mode)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "new FCM token: $token")
        // The token is stored before Device.register is called with it.
        Prefs.setToken(this, token)
        Device.register(this, token)
    }
}
