/*
 * Shows an alarm full-screen over the lock screen, turns the display on and fills its text views
 * from the AlarmInfo carried in the launching intent. onCreate sets the lock-screen window
 * behaviour, binds the intent, wires the stop button, swallows Back and registers a non-exported
 * receiver that finishes the screen; onDestroy unregisters that receiver. The companion builds the
 * launch intent with AlarmInfo.putInto. Its REORDER_TO_FRONT flag brings a running instance
 * forward, so a new alarm arrives through onNewIntent and rebinds the same views.
 */
package com.torrolix.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 전체화면 알람: 잠금화면 위에 표시하고 화면을 켠다.
 */
class AlarmActivity : AppCompatActivity() {

    /**
     * Closes this screen when the app broadcasts "com.torrolix.alarm.DISMISSED", so stopping the
     * alarm elsewhere also removes it.
     */
    private val dismissedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        setContentView(R.layout.activity_alarm)

        // Missing extras fall back to the defaults in AlarmInfo.from, so the screen still shows a
        // signal label.
        bind(intent)

        // Stop ends the alarm through AlarmService and then closes this screen directly rather
        // than relying on the dismissal broadcast.
        findViewById<Button>(R.id.btnStop).setOnClickListener {
            AlarmService.stop(this)
            finish()
        }

        // An enabled callback that does nothing means Back cannot leave the alarm; the screen
        // closes through Stop or the DISMISSED broadcast.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { /* 뒤로가기 무시 */ }
        })

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; registration here is paired
        // with the unregister in onDestroy.
        ContextCompat.registerReceiver(
            this, dismissedReceiver,
            IntentFilter("com.torrolix.alarm.DISMISSED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        bind(intent)
    }

    private fun bind(i: Intent) {
        val a = AlarmInfo.from(i)
        bindSet(R.id.tvSignal, a.signal)
        bindSet(R.id.tvTimeframe, a.timeframe)
        bindSet(R.id.tvTicker, a.ticker)
        // A blank raw price passes an empty string so bindSet hides the row; otherwise the
        // formatted price is shown.
        bindSet(R.id.tvPrice, if (a.price.isBlank()) "" else a.prettyPrice())
        bindSet(R.id.tvDetail, a.message)
        // The clock shows the time of binding, so a rebind through onNewIntent updates it too.
        findViewById<TextView>(R.id.tvTime).text =
            SimpleDateFormat("HH:mm", Locale.KOREA).format(Date())
    }

    /**
     * Sets the text and collapses blank fields. For example, timeframe "" makes tvTimeframe GONE,
     * so the layout leaves no gap.
     */
    private fun bindSet(id: Int, text: String): TextView =
        findViewById<TextView>(id).apply {
            this.text = text
            visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        }

    private fun showOverLockScreen() {
        // API 27 and later use the activity methods; older versions need the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeping the screen on applies on every version while the alarm is visible.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        // Unregistering a receiver that is not registered throws, so the call is wrapped to let
        // onDestroy always reach super.
        runCatching { unregisterReceiver(dismissedReceiver) }
        super.onDestroy()
    }

    companion object {
        /**
         * NEW_TASK lets callers without an activity, such as a service, start this screen.
         */
        fun intent(ctx: Context, info: AlarmInfo): Intent =
            info.putInto(Intent(ctx, AlarmActivity::class.java))
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
    }
}
