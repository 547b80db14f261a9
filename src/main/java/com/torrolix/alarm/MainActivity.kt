/*
 * Runs a bottom-navigation screen whose five tab views and a settings pane are shown one at a time
 * by showTab, which also starts the visible view and stops the rest. On the alarm tab, a
 * self-reposting main-thread task fetches a quote for each ticker on one background thread and
 * posts each result back. The result is matched to its row through a symbol-keyed map. The same
 * tab lists server price alerts grouped by exchange and coin, plus local reminders that are
 * rebuilt whenever a reminder-change broadcast arrives. onCreate builds every view before showTab
 * first runs from onResume, onPause stops all polling, and onDestroy shuts the executor and
 * unregisters the receiver.
 */
package com.torrolix.alarm

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; the grant result itself is ignored and refreshStatus re-reads the real
     * permission state.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { refreshStatus() }

    /**
     * Assigned in onCreate; showTab calls chart.onResume and chart.onPause, so no tab switch may
     * happen before this is set.
     */
    private lateinit var chart: ChartView

    /**
     * Like the other tab views, this is created in onCreate and only started while its own tab is
     * visible.
     */
    private lateinit var chat: ChatView
    private lateinit var kimchi: KimchiView
    private lateinit var dataView: DataView
    private lateinit var portfolio: PortfolioView
    // 채팅 탭이 보이는 중인지
    private var chatVisible = false
    /**
     * Built after the settings pane exists, because it is handed that pane's view.
     */
    private lateinit var updater: Updater

    // 시세 조회용 백그라운드 스레드
    private val priceExecutor = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler that delivers background results and schedules priceTick.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Refilled by buildTickerRows; a quote for a symbol whose row was removed in the meantime
     * finds no entry and is dropped by showQuote.
     */
    private val priceViews = mutableMapOf<String, Pair<TextView, TextView>>()  // 심볼 → (가격, 등락률)

    // 시세 표시를 주기적으로 다시 그림.
    // 백그라운드/탭 전환 시에는 자동으로 멈춤(알람 탭 전용).
    private val priceTick = object : Runnable {
        // Each run refreshes and then reposts itself, so a single post starts a loop that only
        // ends when ui.removeCallbacks(priceTick) is called.
        override fun run() { refreshPrices(); ui.postDelayed(this, PRICE_INTERVAL_MS) }
    }

    // 현재 보이는 탭 (onResume에서 다시 보여줌)
    private var currentTab = R.id.nav_alarm

    // 예약 알람 변경 브로드캐스트 → 목록 다시 그림
    private val remindersChanged = object : android.content.BroadcastReceiver() {
        // Registered without a handler, so this runs on the main thread and may rebuild views
        // directly.
        override fun onReceive(c: android.content.Context?, i: Intent?) =
            buildReminderRows()
    }
    // 가격 알람 캐시
    private var priceAlerts: List<PriceAlert> = emptyList()

    /**
     * Order matters: notification channels exist before anything can post, the chart exists before
     * any ticker change rebuilds its buttons, and all tab views exist before showTab can run from
     * a click or from onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AlarmService.ensureChannel(this)
        Banner.ensureChannels(this)
        Device.init(this)

        chart = ChartView(
            this,
            findViewById(R.id.chartWeb),
            findViewById(R.id.chartSymbols),
            findViewById(R.id.chartIntervals)
        )
        chart.init()
        buildTickerRows()
        buildTickerToggles()
        buildReminderRows()
        // Runs on every onCreate, after the rows have been drawn from the same store.
        ReminderStore.rescheduleAll(this)
    
        findViewById<Button>(R.id.btnAddReminder).setOnClickListener {
            ReminderDialog.show(this) { buildReminderRows() }
        }
        findViewById<Button>(R.id.btnAddTicker).setOnClickListener { showAddTickerDialog() }
        findViewById<Button>(R.id.btnSignalSettings).setOnClickListener {
            startActivity(SignalSettingsActivity.intent(this, Signals.GROUP_TV)) }
        findViewById<Button>(R.id.btnWeatherSettings).setOnClickListener {
            startActivity(SignalSettingsActivity.intent(this, Signals.GROUP_WEATHER)) }

        chat = ChatView(this, findViewById(R.id.chatTab))
        kimchi = KimchiView(this, findViewById(R.id.kimchiTab))
        dataView = DataView(this, findViewById(R.id.dataTab))
        portfolio = PortfolioView(this, findViewById(R.id.portfolioTab))

        // Settings is not a bottom-nav item, so it uses the pseudo id TAB_SETTINGS and leaves the
        // nav selection unchanged.
        findViewById<View>(R.id.btnSettings).setOnClickListener { showTab(TAB_SETTINGS) }
        findViewById<Button>(R.id.btnSettingsBack).setOnClickListener {
            // The nav selection is moved back to the alarm tab, and showTab is also called
            // directly so the alarm pane appears whether or not the selection change reaches the
            // listener.
            findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_alarm
            showTab(R.id.nav_alarm)
        }

        // Returning true lets the navigation bar mark the tapped item as selected.
        findViewById<BottomNavigationView>(R.id.bottomNav).setOnItemSelectedListener { item ->
            showTab(item.itemId); true
        }

        findViewById<Button>(R.id.btnAddPrice).setOnClickListener {
            PriceAlertDialog.show(this) { loadPriceAlerts() }
        }
        // 예약 알람이 바뀌면 목록 갱신
        ContextCompat.registerReceiver(this, remindersChanged,
            android.content.IntentFilter("com.torrolix.alarm.REMINDERS_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED)

        // 테스트: 가상의 시그널 보내서 알람이 뜨는지 확인
        findViewById<Button>(R.id.btnTest).setOnClickListener {
            // Throws NoSuchElementException if Signals.ALL is empty; otherwise it fires a fixed H4
            // test signal using that signal's saved mode.
            val s = Signals.ALL.first()
            AlarmService.start(this, s.id, Timeframe.H4.label, "BTCUSDT", "65420.5",
                "테스트", Prefs.mode(this, s.id))
        }

        // 기기 토큰 복사
        findViewById<Button>(R.id.btnCopyToken).setOnClickListener {
            val tok = Prefs.token(this)
            // A null or empty token only shows a toast, because fetchToken may still be pending.
            if (tok.isNullOrEmpty()) {
                Toast.makeText(this, "아직 토큰이 없어요. 잠시 후 다시 시도하세요.", Toast.LENGTH_SHORT).show()
            } else {
                val cb = getSystemService(ClipboardManager::class.java)
                cb.setPrimaryClip(ClipData.newPlainText("FCM token", tok))
                Toast.makeText(this, "기기 토큰을 복사했어요", Toast.LENGTH_SHORT).show()
            }
        }

        // Asynchronous; when it completes it calls refreshStatus, which replaces the token row's
        // waiting text.
        fetchToken()
        requestNotificationPermissionIfNeeded()

        // 새 버전이 있나 확인
        updater = Updater(this, findViewById(R.id.settingsTab))
        updater.check(silent = true)
    }

    /**
     * Every pane's visibility is set on each call, so exactly one pane is visible when tabId
     * matches a tab and none when it matches nothing. Non-visible views are stopped and the
     * visible one is started, so calling this again from onResume restarts whatever onPause
     * stopped.
     */
    private fun showTab(tabId: Int) {
        currentTab = tabId
        chatVisible = tabId == R.id.nav_chat
        findViewById<View>(R.id.alarmTab).visibility =
            if (tabId == R.id.nav_alarm) View.VISIBLE else View.GONE
        findViewById<View>(R.id.kimchiTab).visibility =
            if (tabId == R.id.nav_kimchi) View.VISIBLE else View.GONE
        findViewById<View>(R.id.dataTab).visibility =
            if (tabId == R.id.nav_data) View.VISIBLE else View.GONE
        findViewById<View>(R.id.chatTab).visibility =
            if (tabId == R.id.nav_chat) View.VISIBLE else View.GONE
        findViewById<View>(R.id.portfolioTab).visibility =
            if (tabId == R.id.nav_portfolio) View.VISIBLE else View.GONE
        findViewById<View>(R.id.settingsTab).visibility =
            if (tabId == TAB_SETTINGS) View.VISIBLE else View.GONE
        if (tabId == TAB_SETTINGS) refreshStatus()
        if (tabId == R.id.nav_portfolio) portfolio.start() else portfolio.stop()
        if (tabId == R.id.nav_chat) chat.start() else chat.stop()
        if (tabId == R.id.nav_kimchi) kimchi.start() else kimchi.stop()
        if (tabId == R.id.nav_data) dataView.start() else dataView.stop()
        if (tabId == R.id.nav_alarm) {
            // 시세 섹션이 보일 때만 가격/차트 갱신
            ui.removeCallbacks(priceTick); ui.post(priceTick)
            chart.onResume()
        } else {
            ui.removeCallbacks(priceTick)
            chart.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        // Status is re-read because the permission screens opened from the settings rows return
        // through onResume.
        refreshStatus()
        loadPriceAlerts()
        showTab(currentTab)
    }

    override fun onPause() {
        // All views are stopped regardless of the current tab; onResume's showTab restarts only
        // the visible one.
        ui.removeCallbacks(priceTick)
        chat.stop(); kimchi.stop(); dataView.stop(); portfolio.stop()
        chart.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // shutdownNow discards queued fetches and interrupts a running one; refreshPrices checks
        // isShutdown afterwards so nothing new is submitted.
        priceExecutor.shutdownNow()
        // unregisterReceiver throws if the receiver is not registered, and runCatching absorbs
        // that.
        runCatching { unregisterReceiver(remindersChanged) }
        super.onDestroy()
    }

    // ── 서버 가격 알람 ──

    private fun loadPriceAlerts() {
        // On failure, only the status line changes; the cached list and the rows already drawn
        // stay as they were. On success, the cache is replaced and everything is redrawn.
        val status = findViewById<TextView>(R.id.tvPriceStatus)
        PriceAlertApi.list { alerts, err ->
            if (alerts == null) {
                status.visibility = View.VISIBLE
                status.text = "서버 연결 실패 — ${err ?: ""}"
            } else {
                priceAlerts = alerts
                renderPriceAlerts()
            }
        }
    }

    /** 서버 가격 알람을 (거래소, 코인)별로 그룹화해 그린다. */
    private fun renderPriceAlerts() {
        // Rebuilds the whole list from the priceAlerts cache. The status text is always set, but
        // it is only visible when the cache is empty.
        val box = findViewById<LinearLayout>(R.id.priceGroups)
        val status = findViewById<TextView>(R.id.tvPriceStatus)
        box.removeAllViews()
        val alerts = priceAlerts
        status.visibility = if (alerts.isEmpty()) View.VISIBLE else View.GONE
        status.text = "등록된 가격 알람이 없어요"

        // 그룹 키: (exchange, coin) → 같은 거래소·같은 코인의 알람들
        val groups = alerts.groupBy { it.exchange to it.coin }
            .toSortedMap(compareBy({ it.first.ordinal }, { it.second }))
        for ((key, items) in groups) {
            val (ex, coin) = key
            val g = layoutInflater.inflate(R.layout.item_price_group, box, false)
            // 표시 이름: 알람에 붙은 이름, 없으면 코인 코드
            val nameKo = items.firstNotNullOfOrNull { it.name }
            val label = nameKo ?: coin
            // Stock groups that carry a distinct name show its first 2 characters; everything else
            // shows 3, e.g. a name-less "DOGE" group shows "DOG".
            g.findViewById<TextView>(R.id.tvIcon).text = label.take(if (ex.isStock && label != coin) 2 else 3)
            // Only the KR exchange shows "name (code)"; other exchanges show the bare coin code.
            g.findViewById<TextView>(R.id.tvCoin).text =
                if (ex == Exchange.KR && label != coin) "$label ($coin)"
                else coin
            g.findViewById<TextView>(R.id.tvExchange).text = ex.label
            val now = items.firstNotNullOfOrNull { it.priceNow }
            // Uses the first alert in the group that carries a current price; if none has one, the
            // field is left empty.
            g.findViewById<TextView>(R.id.tvNow).text =
                now?.let { "${PriceAlert.formatPrice(it, ex.quote)} ${ex.quote}" } ?: ""

            g.findViewById<Button>(R.id.btnAdd).setOnClickListener {
                // Opens the dialog with no alert, preset to this group's exchange and coin, so a
                // new alert lands in the same group.
                PriceAlertDialog.show(this, null, ex, coin) { loadPriceAlerts() }
            }

            val rows = g.findViewById<LinearLayout>(R.id.rows)
            // 위: 높은 가격, 아래: 낮은 가격
            for (a in items.sortedByDescending { it.price }) {
                val r = layoutInflater.inflate(R.layout.item_price_alert_row, rows, false)
                val sw = r.findViewById<com.google.android.material.materialswitch.MaterialSwitch>(R.id.swEnabled)
                sw.isChecked = a.enabled
                // On a server error the switch is flipped back without another save. On success the
                // whole list is reloaded from the server.
                var reverting = false
                // Setting isChecked in code fires this listener again, so the per-row reverting
                // flag suppresses that second call instead of sending the reverted value to the
                // server.
                sw.setOnCheckedChangeListener { _, on ->
                    if (reverting) return@setOnCheckedChangeListener
                    PriceAlertApi.setEnabled(a.id, on) { _, err ->
                        if (err != null) { Toast.makeText(this, "변경 실패: $err", Toast.LENGTH_SHORT).show(); reverting = true; sw.isChecked = !on; reverting = false }
                        else loadPriceAlerts()
                    }
                }
                // 조건 + 서브(반복 · 모드 · 메모)
                r.findViewById<TextView>(R.id.tvCond).text = a.conditionText()
                // Blank parts are dropped, so a repeat label "Daily", a mode "Loud" and an empty
                // memo give "Daily · Loud".
                r.findViewById<TextView>(R.id.tvSub).text = listOf(a.repeat.label, a.mode.display, a.memo)
                    .filter { it.isNotBlank() }.joinToString(" · ")
                // 행 전체 클릭 → 편집
                r.findViewById<View>(R.id.body).setOnClickListener {
                    PriceAlertDialog.show(this, a) { loadPriceAlerts() }
                }
                r.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                    // On error the row stays and a toast is shown; on success the list is reloaded
                    // rather than the row being removed locally.
                    PriceAlertApi.delete(a.id) { _, err ->
                        if (err != null) Toast.makeText(this, "삭제 실패: $err", Toast.LENGTH_SHORT).show()
                        else loadPriceAlerts()
                    }
                }
                rows.addView(r)
            }
            box.addView(g)
        }
    }

    // ── 예약 알람 목록 ──

    private fun buildReminderRows() {
        // Rebuilt in full from ReminderStore by the change broadcast, the dialog callbacks and
        // delete.
        val box = findViewById<LinearLayout>(R.id.reminderRows)
        box.removeAllViews()
        val list = ReminderStore.all(this)
        findViewById<TextView>(R.id.tvNoReminder).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (r in list) {
            val row = layoutInflater.inflate(R.layout.item_reminder_row, box, false)
            val sw = row.findViewById<com.google.android.material.materialswitch.MaterialSwitch>(R.id.swEnabled)
            sw.isChecked = r.enabled
            sw.setOnCheckedChangeListener { _, on ->
                // 이미 지난 1회 알람은 다시 켜지 않음
                if (on && r.repeat == Repeat.ONCE && r.firstAt <= System.currentTimeMillis()) {
                    sw.isChecked = false
                    Toast.makeText(this, "지난 알람이에요. 눌러서 시각을 바꾸세요", Toast.LENGTH_SHORT).show()
                } else ReminderStore.setEnabled(this, r.id, on)
            }
            row.findViewById<TextView>(R.id.tvTitle).text = r.title
            row.findViewById<TextView>(R.id.tvWhen).text =
                "${r.scheduleText()} · ${r.mode.display}"
            // 행 전체 클릭 → 편집
            row.findViewById<View>(R.id.body).setOnClickListener {
                ReminderDialog.show(this, r) { buildReminderRows() }
            }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                // The list is redrawn immediately instead of waiting for the change broadcast.
                ReminderStore.remove(this, r.id); buildReminderRows()
            }
            box.addView(row)
        }
    }

    private fun buildTickerRows() {
        val box = findViewById<LinearLayout>(R.id.tickerRows)
        // The map is cleared together with the rows, so it only ever holds views that are
        // currently on screen.
        box.removeAllViews(); priceViews.clear()
        for (t in Tickers.all(this)) {
            val row = layoutInflater.inflate(R.layout.item_ticker_row, box, false)
            // Trimmed so a ticker with an empty label shows just its code.
            row.findViewById<TextView>(R.id.tvName).text = "${t.code}  ${t.label}".trim()
            priceViews[t.symbol] =
                row.findViewById<TextView>(R.id.tvPrice) to row.findViewById<TextView>(R.id.tvChange)
            row.setOnLongClickListener {
                // BTC and ETH cannot be removed; returning true consumes the long click in both
                // branches.
                if (t.code in listOf("BTC", "ETH")) {
                    Toast.makeText(this, "기본 종목은 지울 수 없어요", Toast.LENGTH_SHORT).show()
                } else {
                    AlertDialog.Builder(this)
                        .setMessage("${t.code} 종목을 목록에서 지울까요?")
                        .setPositiveButton("지우기") { _, _ -> Tickers.remove(this, t.code); onTickersChanged() }
                        .setNegativeButton("취소", null).show()
                }
                true
            }
            box.addView(row)
        }
        refreshPrices()
    }

    private fun showAddTickerDialog() {
        // Cap-characters only affects the keyboard; the text is still uppercased below.
        val input = EditText(this).apply {
            hint = "예: SOL, XRP, DOGE"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setPadding(48, 32, 48, 16)
        }
        // The entered code is normalized before checking it, e.g. "solusdt" becomes "SOL" and
        // "SOL.P" becomes "SOL"; empty input is ignored.
        AlertDialog.Builder(this)
            .setTitle("종목 추가")
            .setMessage("바이비트 USDT 무기한에 있는 코인 심볼을 입력하세요")
            .setView(input)
            .setPositiveButton("추가") { _, _ ->
                val code = input.text.toString().trim().uppercase()
                    .removeSuffix("USDT").removeSuffix(".P")
                if (code.isEmpty()) return@setPositiveButton
                // 실재하는 심볼인지 확인해 보고 추가
                priceExecutor.execute {
                    val q = PriceFetcher.fetch("${code}USDT")
                    ui.post {
                        if (q == null) Toast.makeText(this,
                            "$code 가격을 못 찾았어요. 심볼을 확인하세요", Toast.LENGTH_SHORT).show()
                        else { Tickers.add(this, code); onTickersChanged() }
                    }
                }
            }
            .setNegativeButton("취소", null).show()
    }

    /**
     * Rows, settings toggles and chart buttons all derive from Tickers.all, so all three are
     * rebuilt after any change.
     */
    private fun onTickersChanged() {
        buildTickerRows(); buildTickerToggles(); chart.rebuildButtons()
    }

    /** 설정에서 종목별 ON/OFF 스위치 */
    private fun buildTickerToggles() {
        val box = findViewById<LinearLayout>(R.id.tickerToggles)
        box.removeAllViews()
        // Each switch writes its ticker's enabled flag as soon as it is flipped.
        for (t in Tickers.all(this)) {
            val sw = layoutInflater.inflate(R.layout.item_tf_switch, box, false)
                    as com.google.android.material.materialswitch.MaterialSwitch
            sw.text = "${t.code}  ${t.label}".trim()
            sw.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            sw.isChecked = Prefs.isTickerEnabled(this, t.code)
            sw.setOnCheckedChangeListener { _, on -> Prefs.setTickerEnabled(this, t.code, on) }
            box.addView(sw)
        }
    }

    /**
     * Submits one fetch per ticker, and each result is posted on its own, so rows update one by
     * one. The isShutdown guard avoids execute throwing RejectedExecutionException after
     * onDestroy.
     */
    private fun refreshPrices() {
        if (priceExecutor.isShutdown) return
        for (t in Tickers.all(this)) {
            // 백그라운드 스레드에서 시세 요청 → 결과만 메인 스레드에 전달
            priceExecutor.execute {
                val q = PriceFetcher.fetch(t.symbol)
                ui.post { showQuote(t.symbol, q) }
            }
        }
    }

    /**
     * A failed fetch keeps the last good price and change; it only writes the failure text when
     * the price still shows the dash, meaning nothing has loaded yet. A change of exactly 0 % uses
     * the up colour.
     */
    private fun showQuote(symbol: String, q: Quote?) {
        val (tvPrice, tvChange) = priceViews[symbol] ?: return
        if (q == null) {
            if (tvPrice.text == "—") tvChange.text = "조회 실패"
            return
        }
        tvPrice.text = q.priceText()
        tvChange.text = q.changeText()
        tvChange.setTextColor(
            ContextCompat.getColor(this, if (q.changePct >= 0) R.color.up else R.color.down))
    }

    // ── FCM 토큰 ──

    private fun fetchToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) { Prefs.setToken(this, task.result); Device.register(this, task.result) }
            refreshStatus()
        }
    }

    // ── 상태 표시 ──

    private fun refreshStatus() {
        // Each row pairs a check with the screen that fixes it. Notifications count as granted
        // below API 33, and full-screen intents count as allowed below API 34.
        val nm = getSystemService(NotificationManager::class.java)
        val pm = getSystemService(PowerManager::class.java)
        val am = getSystemService(AudioManager::class.java)

        val notifOk = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        setRow(R.id.tvNotif, R.id.btnNotif, "알림 권한", notifOk) {
            if (Build.VERSION.SDK_INT >= 33) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            else openAppNotificationSettings()
        }

        val fullOk = Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent()
        setRow(R.id.tvFull, R.id.btnFull, "잠금화면 전체화면 알람", fullOk) {
            if (Build.VERSION.SDK_INT >= 34) startActivity(
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$packageName")))
        }

        val overlayOk = Settings.canDrawOverlays(this)
        setRow(R.id.tvOverlay, R.id.btnOverlay, "다른 앱 위에 표시 (사용 중일 때 큰 배너 카드)", overlayOk) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        }

        // Below API 31 the exact-alarm button starts no screen.
        val exactOk = ReminderStore.canScheduleExact(this)
        setRow(R.id.tvExact, R.id.btnExact, "정확한 알람 (예약 알람용)", exactOk) {
            if (Build.VERSION.SDK_INT >= 31) startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:$packageName")))
        }

        val batteryOk = pm.isIgnoringBatteryOptimizations(packageName)
        setRow(R.id.tvBattery, R.id.btnBattery, "배터리 최적화 제외", batteryOk) {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")))
        }

        // 알람 볼륨 — 0이면 안내 문구를 덧붙임
        val vol = am.getStreamVolume(AudioManager.STREAM_ALARM)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        findViewById<TextView>(R.id.tvVolume).text =
            "알람 볼륨  $vol / $max" + if (vol == 0) "  ('무조건 알림'은 자동으로 올림)" else ""

        // Any interruption filter other than INTERRUPTION_FILTER_ALL counts as Do Not Disturb
        // being on.
        val dnd = nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        findViewById<TextView>(R.id.tvDnd).text =
            if (dnd) "⚠ 방해금지 모드 켜짐 — 설정에서 '알람 허용'이 켜져 있어야 울려요"
            else "✓ 방해금지 모드 꺼짐"

        val tok = Prefs.token(this)
        // Shows only the first 24 characters of the token followed by an ellipsis.
        findViewById<TextView>(R.id.tvToken).text =
            if (tok != null) tok.take(24) + "…" else "토큰 받는 중…"
        findViewById<TextView>(R.id.tvLast).text =
            Prefs.lastSignal(this) ?: "아직 받은 시그널이 없어요"
    }

    /**
     * Prefixes the label with a check or a cross and hides the fix button when ok. Each call
     * replaces the button's previous click listener.
     */
    private fun setRow(textId: Int, btnId: Int, label: String, ok: Boolean, fix: () -> Unit) {
        findViewById<TextView>(textId).text = (if (ok) "✓ " else "✕ ") + label
        val btn = findViewById<Button>(btnId)
        btn.visibility = if (ok) View.GONE else View.VISIBLE
        btn.setOnClickListener { fix() }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Asks only on API 33 and above when not yet granted; the result callback refreshes the
        // status rows.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Used as the notification fix below API 33, where there is no runtime permission to request.
     */
    private fun openAppNotificationSettings() = startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
            Settings.EXTRA_APP_PACKAGE, packageName))

    /**
     * PRICE_INTERVAL_MS is the delay between priceTick runs; TAB_SETTINGS is -1 so it cannot equal
     * a menu resource id.
     */
    companion object {
        // 시세 표시 갱신 간격 (10초)
        private const val PRICE_INTERVAL_MS = 10_000L
        // 설정 화면용 가상 탭 id
        private const val TAB_SETTINGS = -1
    }
}
