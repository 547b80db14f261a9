/*
 * Drives the kimchi-premium screen by polling the server every 5 seconds while started and drawing
 * per-coin KRW and USD prices, the premium, the tether price and the premium alert list. Each
 * poll, and each exchange pick, goes through refresh, which asks DataApi.kimchi for the current
 * krwEx/usdEx pair. The callback stores the coin list and rows, then rebuilds the coin rows and
 * alert cards. Adding or removing a coin and saving, toggling or deleting an alert call refresh
 * again on success. alertDialog reuses lastRows for the current premium when its pair matches the
 * screen's pair.
 */
package com.torrolix.alarm

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText

import java.util.Locale

import org.json.JSONObject

/** 김프 화면:
 *  · 거래소 쌍 선택 (업비트+빗썸 / 바이낸스+바이비트+OKX+비트겟) — 기기에 저장
 *  · 코인별 가격·김프 표시 + 테더 가격
 *  · 김프 알람 목록 관리 (스위치·탭=수정·삭제 버튼) + 추가(코인 탭으로 그 코인 바로 설정) */
class KimchiView(
    private val act: Activity,
    private val root: View,
) {
    /**
     * Tied to the main looper, so tick and every repost of it run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards start so a second call does not post a second tick chain and double the polling.
     */
    private var running = false
    private val inf = LayoutInflater.from(act)

    /**
     * Read once at construction. The elvis fallback covers a null return, so upbit and bybit are
     * the defaults when nothing is saved.
     */
    private var krwEx = ChatPrefs.sp(act).getString("kimchi_krw", "upbit") ?: "upbit"
    private var usdEx = ChatPrefs.sp(act).getString("kimchi_usd", "bybit") ?: "bybit"
    /**
     * Keys are the ids sent to the server and saved in prefs, and values are the button labels.
     * Insertion order sets the button order, and renderAlerts uses these maps to label an alert's
     * pair.
     */
    private val krwNames = linkedMapOf("upbit" to "업비트", "bithumb" to "빗썸")
    private val usdNames =
        linkedMapOf("binance" to "바이낸스", "bybit" to "바이비트", "okx" to "OKX", "bitget" to "비트겟")

    private val krwGroup = root.findViewById<MaterialButtonToggleGroup>(R.id.krwGroup)
    private val usdGroup = root.findViewById<MaterialButtonToggleGroup>(R.id.usdGroup)
    private val rows = root.findViewById<LinearLayout>(R.id.kimchiRows)
    private val status = root.findViewById<TextView>(R.id.tvKimchiStatus)
    private val tvUsdt = root.findViewById<TextView>(R.id.tvUsdtKrw)
    private val alertRows = root.findViewById<LinearLayout>(R.id.kimchiAlertRows)
    private val noAlert = root.findViewById<TextView>(R.id.tvNoKimchiAlert)

    // 서버가 보내는 코인 목록 (알람 코인 선택용)
    private var coins: List<String> = emptyList()
    /**
     * Kept between polls so alertDialog can show the current premium for the screen's pair without
     * another request.
     */
    private var lastRows: List<JSONObject> = emptyList()

    /**
     * refresh runs first and the next run is queued 5000 ms later, so the loop continues until
     * stop removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 5000)
        }
    }

    fun start() {
        if (running) return
        running = true
        // post has no delay, so the first refresh happens at once rather than after 5 seconds.
        handler.post(tick)
    }

    fun stop() {
        running = false
        // Removes only the queued tick, so a request already in flight still delivers its
        // callback.
        handler.removeCallbacks(tick)
    }

    /**
     * Runs after all property initializers, so the view fields are already bound. Each pick
     * updates the field, saves it and refreshes at once instead of waiting for the next tick.
     */
    init {
        buildGroup(krwGroup, krwNames, krwEx) {
            krwEx = it
            ChatPrefs.sp(act).edit().putString("kimchi_krw", it).apply()
            refresh()
        }
        buildGroup(usdGroup, usdNames, usdEx) {
            usdEx = it
            ChatPrefs.sp(act).edit().putString("kimchi_usd", it).apply()
            refresh()
        }
        root.findViewById<Button>(R.id.btnAddCoin).setOnClickListener { addCoinDialog() }
        root.findViewById<Button>(R.id.btnAddKimchiAlert).setOnClickListener { alertDialog(null, null) }
    }

    /** 버튼 토글 그룹 구성 — 선택하면 onPick 호출 */
    private fun buildGroup(
        g: MaterialButtonToggleGroup,
        names: Map<String, String>,
        selected: String,
        onPick: (String) -> Unit,
    ) {
        // Clears any existing buttons so the group holds only the entries from names.
        g.removeAllViews()
        val ids = LinkedHashMap<Int, String>()
        for ((id, name) in names) {
            val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
            // Generated ids let the toggle group check by id, and the ids map turns a checked id
            // back into its key.
            b.id = View.generateViewId()
            b.text = name
            b.textSize = 12f
            ids[b.id] = id
            g.addView(b)
        }
        // If selected is not among the keys, no button starts checked.
        ids.entries.firstOrNull { it.value == selected }?.let { g.check(it.key) }
        // Added after the initial check, so building the group does not call onPick. Uncheck
        // events are ignored.
        g.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) ids[checkedId]?.let(onPick)
        }
    }

    private fun refresh() =
        DataApi.kimchi(krwEx, usdEx) { o, err ->
            if (o == null) {
                // Rows and alerts from the last successful poll stay on screen. Only the status
                // line reports the error.
                status.visibility = View.VISIBLE
                status.text = "서버 연결 실패 — $err"
                return@kimchi
            }
            // 테더 원화 가격 — 값이 있을 때만 갱신
            o.doubleOrNull("usdt_krw")?.let {
                // For example, 1385.4 shows as "테더 ₩1,385".
                tvUsdt.text = "테더 ₩${String.format(Locale.US, "%,.0f", it)}"
            }
            val ca = o.getJSONArray("coins")
            // Replaced on every successful poll. The alert dialog's coin buttons come from this
            // list.
            coins = (0 until ca.length()).map { ca.getString(it) }
            lastRows = o.getJSONArray("rows").objects()
            renderRows()
            renderAlerts(o.getJSONArray("alerts").objects())
        }

    /**
     * A value of 100 or more shows no decimals, so 95123456.7 becomes "95,123,457". A smaller
     * value keeps two, so 0.456 becomes "0.46".
     */
    private fun fmtKrw(v: Double) =
        if (v >= 100) String.format(Locale.US, "%,.0f", v)
        else String.format(Locale.US, "%,.2f", v)

    /**
     * 64321.5 becomes "64,322" and 3.14159 becomes "3.14" without grouping. 0.123456 becomes
     * "0.1235".
     */
    private fun fmtUsd(v: Double) =
        when {
            v >= 1000 -> String.format(Locale.US, "%,.0f", v)
            v >= 1 -> String.format(Locale.US, "%.2f", v)
            else -> String.format(Locale.US, "%.4f", v)
        }

    /** 코인별 행 — 코인 / ₩가격 / $가격 / 김프%(부호에 따라 색) */
    private fun renderRows() {
        rows.removeAllViews()
        // The status line reappears with whatever text it last held when the server returns no
        // rows.
        status.visibility = if (lastRows.isEmpty()) View.VISIBLE else View.GONE
        for (r in lastRows) {
            val v = inf.inflate(R.layout.item_kimchi_row, rows, false)
            val coin = r.getString("coin")
            v.findViewById<TextView>(R.id.tvCoin).text = coin
            v.findViewById<TextView>(R.id.tvKrw).text =
                r.doubleOrNull("krw")?.let { "₩${fmtKrw(it)}" } ?: "—"
            v.findViewById<TextView>(R.id.tvUsd).text =
                r.doubleOrNull("usd")?.let { "\$${fmtUsd(it)}" } ?: "—"
            val tvP = v.findViewById<TextView>(R.id.tvPrem)
            val p = r.doubleOrNull("premium")
            // The sign is always printed, so 2.5 gives "+2.50%" and -0.37 gives "-0.37%". A
            // missing premium shows a dash.
            tvP.text = p?.let { String.format(Locale.US, "%+.2f%%", it) } ?: "—"
            tvP.setTextColor(
                ContextCompat.getColor(
                    act,
                    when {
                        p == null -> R.color.muted
                        // Zero counts here, so a premium of 0.00 uses R.color.down.
                        p >= 0 -> R.color.down
                        else -> R.color.up
                    },
                ),
            )
            // 행 탭 = 이 코인으로 김프 알람 추가 / 길게 = 알람 추가·목록에서 삭제 메뉴
            v.setOnClickListener { alertDialog(null, coin) }
            // Returning true consumes the long press, so the tap listener does not also open the
            // alert dialog.
            v.setOnLongClickListener {
                MaterialAlertDialogBuilder(act)
                    .setTitle(coin)
                    .setItems(arrayOf("김프 알람 추가", "목록에서 삭제")) { _, which ->
                        if (which == 0) alertDialog(null, coin)
                        else DataApi.removeCoin(coin) { _, e ->
                            if (e != null) toast("실패: $e") else refresh()
                        }
                    }
                    .show()
                true
            }
            rows.addView(v)
        }
    }

    /** 코인 추가 — 입력한 심볼을 대문자로 서버에 등록 */
    private fun addCoinDialog() {
        val et = EditText(act).apply {
            hint = "코인 (예: DOGE)"
            maxLines = 1
        }
        MaterialAlertDialogBuilder(act)
            .setTitle("코인 추가")
            .setMessage("업비트와 바이낸스 양쪽에 상장된 코인만 돼요")
            .setView(et)
            .setNegativeButton("취소", null)
            .setPositiveButton("추가") { _, _ ->
                val sym = et.text.toString().trim().uppercase()
                // The error text is shown as is, and success refreshes the rows.
                DataApi.addCoin(sym) { _, e -> if (e != null) toast(e) else refresh() }
            }
            .show()
    }

    /** 김프 알람 목록 — 카드 탭=수정, 삭제 버튼=삭제, 스위치=활성 */
    private fun renderAlerts(list: List<JSONObject>) {
        alertRows.removeAllViews()
        // The empty-list label is shown only when the server sends no alerts.
        noAlert.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            val row = inf.inflate(R.layout.item_price_alert_row, alertRows, false)
            val id = a.getString("id")
            val sw = row.findViewById<MaterialSwitch>(R.id.swEnabled)
            // An alert without an enabled field is shown as on.
            sw.isChecked = a.optBoolean("enabled", true)
            // The listener is attached after the initial isChecked, so showing the row sends no
            // save. Reverting on failure fires this listener again, which the reverting flag skips.
            var reverting = false
            sw.setOnCheckedChangeListener { _, on ->
                if (reverting) return@setOnCheckedChangeListener
                // On success, refresh rebuilds every card from the server's list, including this
                // switch.
                DataApi.kimchiAlertSave(id, JSONObject().put("enabled", on)) { _, e ->
                    if (e != null) {
                        toast("실패: $e"); reverting = true; sw.isChecked = !on; reverting = false
                    } else refresh()
                }
            }
            // Any condition other than "above" is labelled as below.
            val cond = if (a.optString("condition") == "above") "이상" else "이하"
            row.findViewById<TextView>(R.id.tvCond).text =
                "${a.optString("coin")} 김프 ${String.format(Locale.US, "%+.1f%%", a.optDouble("premium"))} $cond"
            // Blank parts are dropped, so an empty memo leaves three parts joined by " · ".
            row.findViewById<TextView>(R.id.tvSub).text = listOf(
                "${krwNames[a.optString("krw_ex")]}/${usdNames[a.optString("usd_ex")]}",
                if (a.optString("repeat") == "once") "한번만" else "매번",
                PriceAlert.modeById(a.optString("mode")).display,
                a.optString("memo"),
            ).filter { it.isNotBlank() }.joinToString(" · ")
            // Tapping the card body passes the whole alert JSON to the editor.
            row.findViewById<View>(R.id.body).setOnClickListener { alertDialog(a, null) }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                DataApi.kimchiAlertDelete(id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
            }
            alertRows.addView(row)
        }
    }

    /** 김프 알람 추가/수정 — 거래소 쌍·코인·기준%·조건·반복·기기를 버튼으로 고르고
     *  "현재 김프"를 함께 보여줌 */
    private fun alertDialog(existing: JSONObject?, presetCoin: String?) {
        // Inflated with no parent because the dialog becomes its container.
        val v = inf.inflate(R.layout.dialog_kimchi_alert, null)
        val gKrw = v.findViewById<MaterialButtonToggleGroup>(R.id.krwGroup)
        val gUsd = v.findViewById<MaterialButtonToggleGroup>(R.id.usdGroup)
        val gCoin = v.findViewById<MaterialButtonToggleGroup>(R.id.coinGroup)
        val tvNow = v.findViewById<TextView>(R.id.tvNow)
        val etPct = v.findViewById<TextInputEditText>(R.id.etPct)
        NumberInput.attach(etPct)
        val gCond = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val gMode = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val tvModeName = v.findViewById<TextView>(R.id.tvModeName)

        // With an existing alert, optString never returns null, so the fallbacks apply only to new
        // alerts. The coin falls back to the preset coin, then the first server coin, then BTC.
        var selKrw = existing?.optString("krw_ex") ?: krwEx
        var selUsd = existing?.optString("usd_ex") ?: usdEx
        var selCoin = existing?.optString("coin") ?: presetCoin ?: (coins.firstOrNull() ?: "BTC")

        // 선택한 쌍·코인의 현재 김프 표시
        fun updateNow() {
            // 메인 행에 이미 있는 쌍이면 재호출 없이 표시
            if (selKrw == krwEx && selUsd == usdEx) {
                val p = lastRows.firstOrNull { it.optString("coin") == selCoin }
                    ?.doubleOrNull("premium")
                tvNow.text = "현재 김프 : " + (p?.let { String.format(Locale.US, "%+.2f%%", it) } ?: "—")
                return
            }
            // Any other pair needs its own request. An error leaves p null, so the line shows a
            // dash.
            DataApi.kimchi(selKrw, selUsd) { o, _ ->
                val p = o?.getJSONArray("rows")?.objects()
                    ?.firstOrNull { it.optString("coin") == selCoin }?.doubleOrNull("premium")
                tvNow.text = "현재 김프 : " + (p?.let { String.format(Locale.US, "%+.2f%%", it) } ?: "—")
            }
        }

        buildGroup(gKrw, krwNames, selKrw) { selKrw = it; updateNow() }
        buildGroup(gUsd, usdNames, selUsd) { selUsd = it; updateNow() }
        // Each coin is both key and label. If selCoin is not in coins, such as the BTC fallback
        // with an empty list, no button is checked but selCoin is still saved.
        buildGroup(gCoin, coins.associateWith { it }, selCoin) { selCoin = it; updateNow() }
        updateNow()

        // Prefilled with one decimal, so a premium of 2.0 shows "2.0".
        existing?.let { etPct.setText(String.format(Locale.US, "%.1f", it.optDouble("premium"))) }

        // 작은 토글 그룹 구성 — labels = (값, 표시)
        fun small(
            g: MaterialButtonToggleGroup,
            labels: List<Pair<String, String>>,
            sel: String,
            emoji: Boolean = false,
        ): Map<Int, String> {
            // Mirrors buildGroup but attaches no listener. It returns the id map so the checked
            // value is read at save time.
            val ids = LinkedHashMap<Int, String>()
            for ((value, label) in labels) {
                val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
                b.id = View.generateViewId()
                b.text = label
                // Emoji buttons keep the layout's text size.
                if (!emoji) b.textSize = 13f
                ids[b.id] = value
                g.addView(b)
            }
            ids.entries.firstOrNull { it.value == sel }?.let { g.check(it.key) }
            return ids
        }

        // 조건/반복/기기 — 작은 토글 그룹 3줄
        val condIds = small(gCond, listOf("above" to "이상 도달 시", "below" to "이하 도달 시"),
            existing?.optString("condition") ?: "above")
        val repIds = small(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"),
            existing?.optString("repeat") ?: "once")
        val modeIds = small(gMode, AlarmMode.entries.map {
            PriceAlert.modeId(it) to it.emoji
        }, existing?.optString("mode") ?: "phone", emoji = true)
        // A group with nothing checked gives a null key to modeById.
        fun modeName() = PriceAlert.modeById(modeIds[gMode.checkedButtonId]).display
        tvModeName.text = modeName()
        gMode.addOnButtonCheckedListener { _, _, c -> if (c) tvModeName.text = modeName() }

        // The positive button gets no listener here. It is replaced after show, because a builder
        // listener would close the dialog even when the input is invalid.
        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "김프 알람 추가" else "김프 알람 수정")
            .setView(v)
            .setNegativeButton("취소", null)
            .setPositiveButton("저장", null)
            .create()
        dlg.show()
        // getButton returns the button only after show, so this must follow dlg.show().
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pct = etPct.numberValue()
            // Missing or unparsable input keeps the dialog open with a prompt.
            if (pct == null) { toast("김프 %를 입력하세요"); return@setOnClickListener }
            // A toggle group can have nothing checked, so each lookup has a default. enabled is
            // always true, so saving an edit turns a disabled alert back on.
            val body = JSONObject()
                .put("krw_ex", selKrw).put("usd_ex", selUsd).put("coin", selCoin)
                .put("premium", pct)
                .put("condition", condIds[gCond.checkedButtonId] ?: "above")
                .put("repeat", repIds[gRep.checkedButtonId] ?: "once")
                .put("mode", modeIds[gMode.checkedButtonId] ?: "phone")
                .put("enabled", true)
            // The id is null for a new alert. The dialog closes only when the save succeeds, so
            // the input survives a failure.
            DataApi.kimchiAlertSave(existing?.optString("id"), body) { _, e ->
                if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
            }
        }
    }

    /**
     * Short toast, used by every failure path on this screen.
     */
    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()
}
