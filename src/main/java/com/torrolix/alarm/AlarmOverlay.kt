/*
 * Draws an alarm banner over other apps in an application-overlay window near the top of the
 * screen, which requires the overlay permission. A single view field tracks the attached banner.
 * show first removes any existing banner with hide and returns quietly without permission. It then
 * inflates a themed layout, fills the same fields as the full-screen alarm and adds the window.
 * The stop button hides the banner before calling the caller's onStop.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SYSTEM_ALERT_WINDOW로 다른 앱 위에 배너로 알람을 띄운다.
 * 설정에서 "다른 앱 위 표시 허용"을 첨에 한 번 켜야 함.
 */
object AlarmOverlay {
    /**
     * Holds the attached banner or null. It is set only after addView succeeds, so a failed add
     * leaves nothing for hide to remove.
     */
    private var view: View? = null
    private const val TAG = "InderOverlay"

    fun canShow(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    fun show(ctx: Context, info: AlarmInfo, onStop: () -> Unit) {
        // Clearing first makes a new alarm replace the banner instead of stacking a second window.
        hide(ctx)
        if (!canShow(ctx)) return
        // An overlay window needs no activity token, so the application context supplies the
        // window manager and the inflater.
        val app = ctx.applicationContext
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Theme_Inder를 입힌 컨텍스트로 inflate.
        val themed = ContextThemeWrapper(app, R.style.Theme_Inder)
        // No parent is given because the window manager supplies the layout params at addView.
        val v = LayoutInflater.from(themed).inflate(R.layout.view_alarm_banner, null)
        v.findViewById<android.widget.TextView>(R.id.tvTime).text =
            SimpleDateFormat("HH:mm", Locale.KOREA).format(Date())
        v.findViewById<android.widget.TextView>(R.id.tvSignal).text = info.signal
        v.findViewById<android.widget.TextView>(R.id.tvTimeframe).apply {
            text = info.timeframe; visibility = if (info.timeframe.isBlank()) View.GONE else View.VISIBLE
        }
        v.findViewById<android.widget.TextView>(R.id.tvTicker).apply {
            text = info.ticker; visibility = if (info.ticker.isBlank()) View.GONE else View.VISIBLE
        }
        v.findViewById<android.widget.TextView>(R.id.tvPrice).apply {
            // The text is the formatted price, but visibility checks the raw price, matching the
            // blank check in AlarmActivity.
            text = info.prettyPrice(); visibility = if (info.price.isBlank()) View.GONE else View.VISIBLE
        }
        v.findViewById<android.widget.TextView>(R.id.tvDetail).apply {
            text = info.message; visibility = if (info.message.isNotBlank()) View.VISIBLE else View.GONE
        }
        v.findViewById<Button>(R.id.btnStop).setOnClickListener {
            // The banner is removed before onStop runs, so it is gone even if the callback throws.
            hide(ctx); onStop()
        }

        val type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        @Suppress("DEPRECATION")
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type, flags, PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP
            // Offsets the banner 40dp below the top edge; at density 2.75 that is 110 px.
            y = (40 * app.resources.displayMetrics.density).toInt()
        }
        // addView can still fail, for example if the permission was revoked after canShow. The
        // failure is logged and view stays null.
        try { wm.addView(v, lp); view = v }
        catch (e: Exception) { Log.w(TAG, "overlay add fail: ${e.message}") }
    }

    fun hide(ctx: Context) {
        val v = view ?: return
        // The field is cleared before removal so a failing removeView leaves no stale reference,
        // and a repeated hide returns early.
        view = null
        runCatching {
            (ctx.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .removeView(v)
        }
    }
}
