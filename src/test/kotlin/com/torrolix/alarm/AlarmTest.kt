/*
 * Exercises every path that ends in AlarmService or a plain notification: the test button, direct
 * start calls, overlay banners, push messages and a fired reminder. Each test reads the start
 * request the app made and runs AlarmService itself with that intent through ring(). It then opens
 * AlarmActivity from the full-screen intent of the service's foreground notification, so the
 * screen gets exactly the extras that notification carries. startedAlarm drains the
 * started-service queue, so each call sees only what was started since the previous call.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 알람(예약 알람 발화, 테스트 버튼, 푸시, 알람 자체, 배너). */
class AlarmTest : StubHarness() {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val am = app.getSystemService(AudioManager::class.java)
    private val vibrating get() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    /** 가장 최근에 시작 요청된 AlarmService 인텐트 (없으면 null). */
    private fun startedAlarm(): Intent? =
        generateSequence { shadowOf(app).nextStartedService }
            .lastOrNull { it.component?.className == AlarmService::class.java.name }

    /** 시작 요청된 알람을 서비스로 실제 돌리고, 그 알림을 돌려준다. */
    private fun ring(i: Intent) = Robolectric.buildService(AlarmService::class.java, i).create().startCommand(0, 1)
    /**
     * The notification the service passed to startForeground, which holds the full-screen intent
     * and the stop action.
     */
    private fun notificationOf(s: AlarmService): Notification = shadowOf(s).lastForegroundNotification
    private fun text(a: android.app.Activity, id: Int) = text(a.window.decorView, id)
    private fun text(v: android.view.View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Runs queued main-looper work; the dismissal broadcast and the finishing screen are checked
     * only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Delivers a data message built from the pairs to a freshly created messaging service, through
     * the same callback a real push reaches.
     */
    private fun push(vararg kv: Pair<String, String>) =
        Robolectric.buildService(SignalMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf(*kv)))

    @Test fun testButtonRingsFirstSignalWithItsModeAndScreenShowsIt() {
        val s = Signals.ALL.first()
        // Set before launch so the test button picks up the stored mode for this signal.
        Prefs.setMode(app, s.id, AlarmMode.VIBRATE)
        launch().findViewById<Button>(R.id.btnTest).performClick()

        val i = startedAlarm()!!
        assertEquals("VIBRATE", i.getStringExtra("mode"))
        val svc = ring(i).get()
        assertTrue(vibrating)
        val screen = Robolectric.buildActivity(AlarmActivity::class.java,
            shadowOf(notificationOf(svc).fullScreenIntent).savedIntent).setup().get()
        assertEquals(s.id, text(screen, R.id.tvSignal))
        assertEquals(Timeframe.H4.label, text(screen, R.id.tvTimeframe))
        assertEquals("BTCUSDT", text(screen, R.id.tvTicker))
        assertEquals("65,420.5", text(screen, R.id.tvPrice))
        // The last-signal record ends with signal, timeframe label, ticker and formatted price
        // joined by ' · '.
        assertTrue(Prefs.lastSignal(app)!!.endsWith("${s.id} · 4시간 · BTCUSDT · 65,420.5"))
    }

    @Test fun forceRaisesZeroVolume_stopEndsAlarmAndClosesScreen() {
        // Zero alarm volume makes the FORCE raise visible, since the volume must end at the stream
        // maximum.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        AlarmService.start(app, "다이버전스", "15분", "ETHUSDT", "3500", "", AlarmMode.FORCE)
        val svc = ring(startedAlarm()!!)
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(vibrating)
        val n = notificationOf(svc.get())
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent)
            .setup().get()

        // 알림의 '알람 끄기' → 서비스 종료 + DISMISSED 방송으로 화면이 닫힌다.
        svc.withIntent(shadowOf(n.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        idle()
        // The stop shows up on the application's stopped-service queue and the dismissal as a
        // broadcast limited to this package. The screen is finishing, vibration has stopped and no
        // notification remains.
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "com.torrolix.alarm.DISMISSED" && it.`package` == app.packageName })
        assertTrue(screen.isFinishing)
        assertFalse(vibrating)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        // 화면의 끄기 버튼도 서비스를 멈춘다.
        AlarmService.start(app, "거래량", "1시간", "BTCUSDT", "1", "", AlarmMode.SILENT)
        // SILENT mode rings without vibrating but still posts the full-screen notification used
        // below.
        val again = ring(startedAlarm()!!).get()
        assertFalse(vibrating)
        val screen2 = Robolectric.buildActivity(AlarmActivity::class.java,
            shadowOf(notificationOf(again).fullScreenIntent).savedIntent).setup().get()
        screen2.findViewById<Button>(R.id.btnStop).performClick()
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(screen2.isFinishing)
    }

    @Test fun overlayBannerWhenAllowedAndItsStopButtonEndsTheAlarm() {
        // With overlay permission granted, the service also adds a banner view through the
        // WindowManager.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        AlarmService.start(app, "괴리율", "1일", "BTCUSDT", "65000", "", AlarmMode.SILENT)
        ring(startedAlarm()!!)
        val wm = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(
            app.getSystemService(android.view.WindowManager::class.java))
        val banner = wm.views.single()
        assertEquals("65,000", text(banner, R.id.tvPrice))
        banner.findViewById<Button>(R.id.btnStop).performClick()
        idle()
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The banner's stop button both stops the service and removes its view.
        assertTrue(wm.views.isEmpty())
    }

    @Test fun pushesSaveRingBannerOrSkip_andTokenIsSavedAndRegistered() {
        // A reminder push only stores a reminder and starts no alarm.
        push("type" to "reminder", "title" to "회의", "at" to "2099-01-02 09:30", "repeat" to "daily")
        assertEquals("회의", ReminderStore.all(app).single().title)
        assertNull(startedAlarm())

        push("type" to "가격", "signal" to "BTC 돌파", "exchange" to "바이낸스", "ticker" to "BTC",
            "price" to "70000", "target" to "69000", "condition" to "이상", "mode" to "vibrate")
        val i = startedAlarm()!!
        // The last field joins target and condition into one line.
        assertEquals(AlarmInfo("BTC 돌파", "바이낸스", "BTC", "70000", "설정가 69000 이상"), AlarmInfo.from(i))
        assertTrue(notificationOf(ring(i).get()).fullScreenIntent != null)
        AlarmService.stop(app)
        // Baseline taken after stopping, so the later pushes are counted as differences from it.
        val before = shadowOf(nm).allNotifications.size

        // A push of type 김프 in vibrate mode posts a notification instead of starting the alarm, on
        // a channel that vibrates without sound.
        push("type" to "김프", "signal" to "김프 3%", "ticker" to "BTC", "price" to "3.1", "mode" to "vibrate")
        assertNull(startedAlarm())
        val b = shadowOf(nm).allNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "김프 3%" }
        val ch = nm.getNotificationChannel(b.channelId)
        assertTrue(ch.shouldVibrate() && ch.sound == null)

        Prefs.setTickerEnabled(app, "BTC", false)
        // In an untyped signal push the exchange prefix and the .P suffix come off the ticker, and
        // with BTC switched off only one notification is added.
        push("signal" to "괴리율", "ticker" to "BINANCE:BTCUSDT.P", "interval" to "240", "price" to "1")
        assertNull(startedAlarm())
        assertEquals(before + 1, shadowOf(nm).allNotifications.size)
        push("signal" to "괴리율", "ticker" to "BINANCE:ETHUSDT.P", "interval" to "240", "price" to "1")
        assertEquals("ETHUSDT", AlarmInfo.from(startedAlarm()!!).ticker) // 켜진 종목은 울린다

        // A new token is saved locally and then registered on the stub server under this device's
        // ID; the registration is asynchronous, so it is polled.
        Robolectric.buildService(SignalMessagingService::class.java).create().get().onNewToken("tok-123")
        assertEquals("tok-123", Prefs.token(app))
        waitUntil("토큰 등록") {
            StubServers.read { devices[ChatPrefs.deviceId(app)]?.getString("token") } == "tok-123" }
    }

    @Test fun bannerIsPostedOnItsModesChannel() {
        // An empty price shows the note and an empty note shows the price, each after the ticker
        // and ' · '.
        Banner.show(app, "장기 상승 전환", "BTC", "", "4시간 봉 마감", AlarmMode.VIBRATE)
        Banner.show(app, "숏 급증", "ETH", "3500", "", AlarmMode.FORCE)
        val all = shadowOf(nm).allNotifications
        val vib = all.single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "장기 상승 전환" }
        val force = all.single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "숏 급증" }
        assertEquals("BTC · 4시간 봉 마감", vib.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("ETH · 3500", force.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Each mode has its own channel: VIBRATE is high importance, vibrates and has no sound,
        // while FORCE uses alarm audio usage.
        assertNotEquals(vib.channelId, force.channelId)
        val chV = nm.getNotificationChannel(vib.channelId)
        assertTrue(chV.importance == NotificationManager.IMPORTANCE_HIGH && chV.shouldVibrate() && chV.sound == null)
        assertEquals(AudioAttributes.USAGE_ALARM, nm.getNotificationChannel(force.channelId).audioAttributes.usage)
    }

    @Test fun firedReminderRingsAndOneShotTurnsOff() {
        ReminderStore.upsert(app, Reminder("r1", "약 먹기", System.currentTimeMillis() + 60_000,
            Repeat.ONCE, emptySet(), AlarmMode.VIBRATE))
        // AlarmManager 에 걸린 예약을 그대로 발화시킨다.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Fires the PendingIntent that scheduling left with AlarmManager straight into the
        // receiver, instead of waiting for the clock.
        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)

        val i = startedAlarm()!!
        assertEquals("약 먹기", AlarmInfo.from(i).signal)
        assertEquals("예약 알람", AlarmInfo.from(i).timeframe)
        assertEquals("VIBRATE", i.getStringExtra("mode"))
        // A ONCE reminder is switched off after it fires.
        assertFalse(ReminderStore.get(app, "r1")!!.enabled)
    }
}
