/*
 * Drives a market-data screen that polls a backend every 30 seconds while started and fills the
 * views under `root` with short-position stats, a fear-and-greed index, top-trader long/short
 * ratios and a liquidation map with nearby liquidation levels. Each refresh also rebuilds four
 * alert lists (shorts, fng, top, liq) from the same payload. Each row can be toggled, deleted or
 * edited. Edit and add dialogs build a JSON body from runtime-filled toggle groups and sliders,
 * save it through `DataApi`, and call `refresh()` on success so the lists redraw from server
 * state. `liqPct` is shared between the range toggle and `refreshLiq()`, and nothing is fetched
 * until `start()` is called.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every view lookup goes through `root`. The constructor only wires buttons and the range toggle;
 * no data is requested until `start()`.
 */
class DataView(private val act: Activity, private val root: View) {

    /**
     * Tick callbacks are posted to the main looper, so `refresh()` and the view updates it starts
     * are begun on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val inf = LayoutInflater.from(act)
    /**
     * Guards `start()` so a second call does not post a second, parallel chain of ticks.
     */
    private var running = false
    /**
     * Each run refreshes and then re-posts itself 30,000 ms later. The chain keeps going until
     * `stop()` removes the pending post.
     */
    private val tick = object : Runnable { override fun run() { refresh(); handler.postDelayed(this, 30_000) } }
    /**
     * Posts immediately rather than delayed, so the first data appears without waiting a full
     * interval.
     */
    fun start() { if (!running) { running = true; handler.post(tick) } }
    fun stop() { running = false; handler.removeCallbacks(tick) }

    /**
     * 24-hour hours:minutes, used for every "갱신" timestamp on this screen.
     */
    private val tf = SimpleDateFormat("HH:mm", Locale.KOREA)
    /**
     * Half-width in percent of the liquidation map request. It must equal one of the range button
     * values (3, 5, 8, 15), or the `first` lookup in `init` throws `NoSuchElementException`.
     */
    private var liqPct = 8

    init {
        // A null argument opens each dialog in add mode; rows pass their JSON object to open it in
        // edit mode.
        root.findViewById<Button>(R.id.btnAddShortsAlert).setOnClickListener { alertDialog(null) }
        root.findViewById<Button>(R.id.btnAddFngAlert).setOnClickListener { fngDialog(null) }
        root.findViewById<Button>(R.id.btnAddLiqAlert).setOnClickListener { liqDialog(null) }
        root.findViewById<Button>(R.id.btnLiqHeat).setOnClickListener {
            act.startActivity(Intent(act, LiqHeatActivity::class.java))
        }
        // 청산 히트맵 범위 선택 (±%)
        val gRange = root.findViewById<MaterialButtonToggleGroup>(R.id.liqRange)
        // Maps each generated button id to its percent, so the checked listener can turn a button
        // id back into a range.
        val rangeIds = LinkedHashMap<Int, Int>()
        listOf(3, 5, 8, 15).forEach { pct ->
            val b = inf.inflate(R.layout.item_mode_button, gRange, false) as MaterialButton
            // A generated id is needed because all four buttons come from the same layout and
            // would otherwise share one id.
            b.id = View.generateViewId(); b.text = "±$pct%"; b.textSize = 12f
            // The cast holds because the button is inflated with the toggle group, a
            // `LinearLayout`, as parent. Width `WRAP_CONTENT` with weight 0 keeps each button
            // sized to its text instead of stretched.
            b.layoutParams = (b.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT; weight = 0f
            }
            rangeIds[b.id] = pct; gRange.addView(b)
        }
        // Runs before the listener below is added, so preselecting the default range does not
        // trigger an extra `refreshLiq()`.
        gRange.check(rangeIds.entries.first { it.value == liqPct }.key)
        // Only the newly checked button (`on` true) counts; the uncheck event of the old one is
        // ignored. Tapping "±15%" sets `liqPct` to 15 and refetches at once rather than waiting
        // for the next tick.
        gRange.addOnButtonCheckedListener { _, id, on ->
            if (on) rangeIds[id]?.let { liqPct = it; refreshLiq() }
        }
        root.findViewById<Button>(R.id.btnAddTopAlert).setOnClickListener { topDialog(null) }
    }

    /**
     * Insertion order decides the button order in the shorts dialog. The values are also the
     * labels shown in alert rows.
     */
    private val windowNames = linkedMapOf("1h" to "1시간", "4h" to "4시간", "1d" to "1일")

    /**
     * Null shows a dash in `R.color.muted`; zero or above uses `R.color.down`, negative uses
     * `R.color.up`. Example: 2.36 gives "+2.4%", -0.04 gives "-0.0%" coloured as negative.
     */
    private fun pctText(tv: TextView, v: Double?) {
        tv.text = if (v == null) "—" else String.format(Locale.US, "%+.1f%%", v)
        tv.setTextColor(ContextCompat.getColor(act, when {
            v == null -> R.color.muted
            v >= 0 -> R.color.down
            else -> R.color.up
        }))
    }

    /**
     * Starts the liquidation requests first and independently, so a failure of the main data call
     * does not stop the map from updating.
     */
    private fun refresh() {
        refreshLiq()
        val status = root.findViewById<TextView>(R.id.tvDataStatus)
        DataApi.data { o, err ->
            if (o == null) { status.text = "서버 연결 실패 — $err"; return@data }
            status.text = ""

            // ── 숏 포지션 ──
            o.optJSONObject("shorts")?.let { s ->
                root.findViewById<TextView>(R.id.tvShortsValue).text =
                    String.format(Locale.US, "%,.0f BTC", s.optDouble("value"))
                // `ts` is in seconds and is multiplied by 1000 because `Date` takes milliseconds.
                root.findViewById<TextView>(R.id.tvShortsTime).text = "갱신 ${tf.format(Date(s.optLong("ts") * 1000))}"
                // A null from `doubleOrNull` makes `pctText` show a dash for that window.
                pctText(root.findViewById(R.id.tvChg1h), s.doubleOrNull("chg_1h"))
                pctText(root.findViewById(R.id.tvChg4h), s.doubleOrNull("chg_4h"))
                pctText(root.findViewById(R.id.tvChg1d), s.doubleOrNull("chg_1d"))
                // Converts the JSON array to `List<Double>`; a missing array clears the sparkline
                // with an empty list.
                root.findViewById<SparklineView>(R.id.sparkShorts)
                    .values = s.optJSONArray("series")?.let { a -> List(a.length()) { a.getDouble(it) } } ?: emptyList()
            }
            // Each list is rendered even when its key is absent. The empty list clears the rows
            // and shows the matching "no alert" text.
            renderAlerts(o.optJSONArray("shorts_alerts")?.objects() ?: emptyList())
            renderFngAlerts(o.optJSONArray("fng_alerts")?.objects() ?: emptyList())
            renderTopAlerts(o.optJSONArray("top_alerts")?.objects() ?: emptyList())
            renderLiqAlerts(o.optJSONArray("liq_alerts")?.objects() ?: emptyList())

            // ── 공포와 탐욕 지수 ──
            o.optJSONObject("fng")?.let { f ->
                if (f.has("value")) {
                    // Text colour bands: below 45 uses `R.color.down`, above 55 `R.color.up`, 45
                    // to 55 inclusive `R.color.text`.
                    val v = f.optInt("value")
                    root.findViewById<TextView>(R.id.tvFng).apply {
                        text = v.toString()
                        setTextColor(ContextCompat.getColor(act, when { v < 45 -> R.color.down; v > 55 -> R.color.up; else -> R.color.text }))
                    }
                    root.findViewById<TextView>(R.id.tvFngLabel).text = fngKo(f.optString("label"))
                    val h = f.optJSONArray("history")?.objects() ?: emptyList()
                    // Index 1 of the history is shown as yesterday and index 7 as a week ago.
                    // Missing entries are dropped by `listOfNotNull`, so a three-entry history
                    // shows only the yesterday part, and an empty one leaves the text blank.
                    val yest = h.getOrNull(1)?.optInt("value")
                    val weekAgo = h.getOrNull(7)?.optInt("value")
                    root.findViewById<TextView>(R.id.tvFngHist).text = listOfNotNull(
                        yest?.let { "어제 $it" }, weekAgo?.let { "일주일 전 $it" }).joinToString(" · ")
                }
            }

            // ── 대형 트레이더 비율 ──
            o.optJSONObject("top")?.takeIf { it.has("position") }?.let { t ->
                val pos = t.getJSONObject("position"); val acc = t.getJSONObject("account")
                // Only `position` is checked by `takeIf`; `account` is read with `getJSONObject`,
                // which throws `JSONException` if that key is absent.
                root.findViewById<RatioBarView>(R.id.barPosition).setLongPct(pos.optDouble("long"))
                root.findViewById<RatioBarView>(R.id.barAccount).setLongPct(acc.optDouble("long"))
                root.findViewById<TextView>(R.id.tvPosition).text =
                    "롱/숏 비율 ${String.format(Locale.US, "%.2f", pos.optDouble("ratio"))}"
                root.findViewById<TextView>(R.id.tvAccount).text =
                    "롱/숏 비율 ${String.format(Locale.US, "%.2f", acc.optDouble("ratio"))}"
                // The update time comes from the position block's `ts`, in seconds like the shorts
                // timestamp.
                root.findViewById<TextView>(R.id.tvTopTime).text = "갱신 ${tf.format(Date(pos.optLong("ts") * 1000))}"
            }
        }
    }

    /**
     * Matches case-insensitively; any label not listed passes through unchanged.
     */
    private fun fngKo(label: String): String = when (label.lowercase()) {
        "extreme fear" -> "극단적 공포"
        "fear" -> "공포"
        "neutral" -> "중립"
        "greed" -> "탐욕"
        "extreme greed" -> "극단적 탐욕"
        else -> label
    }

    /**
     * The list is rebuilt from scratch on every refresh, so each row's listeners and `reverting`
     * flag live only until the next redraw.
     */
    private fun renderAlerts(list: List<JSONObject>) {
        val rows = root.findViewById<LinearLayout>(R.id.shortsAlertRows); rows.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoShortsAlert).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            val row = inf.inflate(R.layout.item_price_alert_row, rows, false)
            // `getString` throws if an alert has no `id`, which stops rendering the remaining
            // rows.
            val id = a.getString("id")
            val sw = row.findViewById<MaterialSwitch>(R.id.swEnabled)
            // A missing `enabled` counts as on. The state is set before the listener is attached,
            // so drawing a row never triggers a save.
            sw.isChecked = a.optBoolean("enabled", true)
            // If the save fails, the switch is set back to its previous state without another save.
            // On success, refresh() redraws the whole list.
            var reverting = false
            sw.setOnCheckedChangeListener { _, on ->
                if (reverting) return@setOnCheckedChangeListener
                DataApi.shortsAlertSave(id, JSONObject().put("enabled", on)) { _, e ->
                    if (e != null) { toast("실패: $e"); reverting = true; sw.isChecked = !on; reverting = false } else refresh()
                }
            }
            // Example: window "4h" with pct 12.5 gives "4시간 증가율 12.5% 이상".
            row.findViewById<TextView>(R.id.tvCond).text = "${windowNames[a.optString("window")]} 증가율 ${String.format(Locale.US, "%.1f", a.optDouble("pct"))}% 이상"
            // Any repeat value other than "once", including a missing one, is shown as "매번".
            row.findViewById<TextView>(R.id.tvSub).text = listOf(
                if (a.optString("repeat") == "once") "한번만" else "매번",
                PriceAlert.modeById(a.optString("mode")).display,
            ).joinToString(" · ")
            // Tapping the row body reopens the dialog with this alert's JSON, which prefills every
            // control.
            row.findViewById<View>(R.id.body).setOnClickListener { alertDialog(a) }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                // Success triggers a full `refresh()`, which is what removes the row from the
                // screen.
                DataApi.shortsAlertDelete(id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
            }
            rows.addView(row)
        }
    }

    // ── 숏 급증 알람 다이얼로그 ──
    private fun alertDialog(existing: JSONObject?) {
        // Inflated without a parent because the dialog supplies the container.
        val v = inf.inflate(R.layout.dialog_shorts_alert, null)
        // A local function with the same body as the class-level `group`. Inside this method,
        // calls to `group` resolve to this one.
        fun group(g: MaterialButtonToggleGroup, labels: List<Pair<String, String>>, sel: String, emoji: Boolean): Map<Int, String> {
            val ids = LinkedHashMap<Int, String>()
            labels.forEach { (value, label) ->
                val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
                b.id = View.generateViewId(); b.text = label
                if (!emoji) b.textSize = 13f
                ids[b.id] = value; g.addView(b)
            }
            // If `sel` matches no value, no button is checked. `checkedButtonId` is then
            // `View.NO_ID`, the map lookup returns null, and the save falls back to its default.
            ids.entries.firstOrNull { it.value == sel }?.let { g.check(it.key) }
            return ids
        }
        val gWin = v.findViewById<MaterialButtonToggleGroup>(R.id.windowGroup)
        val etPct = v.findViewById<TextInputEditText>(R.id.etPct).also { NumberInput.attach(it) }
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val gMode = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val tvModeName = v.findViewById<TextView>(R.id.tvModeName)

        // For an existing alert lacking `window`, `optString` returns an empty string, which
        // matches nothing, so no button is preselected.
        val winIds = group(gWin, windowNames.toList(), existing?.optString("window") ?: "1h", false)
        val repIds = group(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "once", false)
        // Mode buttons use emoji labels, so `emoji = true` keeps their default text size.
        val modeIds = group(gMode, AlarmMode.entries.map { PriceAlert.modeId(it) to it.emoji }, existing?.optString("mode") ?: "phone", true)

        // Shows only the mode's display name; the other dialogs use `bindMode`, which adds a
        // banner or full-screen suffix.
        fun syncModeName() { tvModeName.text = PriceAlert.modeById(modeIds[gMode.checkedButtonId]).display }
        syncModeName()
        gMode.addOnButtonCheckedListener { _, _, c -> if (c) syncModeName() }
        // Existing percent is prefilled with one decimal, e.g. 12.5 as "12.5".
        existing?.let { etPct.setText(String.format(Locale.US, "%.1f", it.optDouble("pct"))) }

        // The positive button gets a null listener here and is overridden after `show()`. This
        // keeps the dialog open on a validation or save error; `getButton` would return null
        // before `show()`.
        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "숏 급증 알람 추가" else "숏 급증 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pct = etPct.numberValue()
            // Rejects empty or unparsable input (null) and zero or negative values without
            // contacting the server.
            if (pct == null || pct <= 0) { toast("증가율 %를 입력하세요"); return@setOnClickListener }
            val body = JSONObject()
                .put("window", winIds[gWin.checkedButtonId] ?: "1h")
                .put("pct", pct)
                .put("repeat", repIds[gRep.checkedButtonId] ?: "once")
                .put("mode", modeIds[gMode.checkedButtonId] ?: "phone")
                .put("enabled", true)
            // Passes a null id when adding. The dialog closes only when the save reports no error,
            // so the user can retry.
            DataApi.shortsAlertSave(existing?.optString("id"), body) { _, e ->
                if (e != null) { toast("저장 실패: $e") } else { dlg.dismiss(); refresh() }
            }
        }
    }

    // ── 공통: 경보 행 ──
    private fun alertRow(rows: LinearLayout, kind: String, a: JSONObject, cond: String, onEdit: () -> Unit) {
        // Shared row builder for the fng, top and liq lists; `kind` is passed to
        // `DataApi.alertSave` and `alertDelete` to choose the alert type. `cond` is the ready-made
        // condition text from the caller.
        val row = inf.inflate(R.layout.item_price_alert_row, rows, false)
        val id = a.getString("id")
        val sw = row.findViewById<MaterialSwitch>(R.id.swEnabled)
        // Set before the listener is attached, so drawing the row does not send a save.
        sw.isChecked = a.optBoolean("enabled", true)
        var reverting = false // 실패로 되돌릴 때는 다시 저장하지 않는다
        sw.setOnCheckedChangeListener { _, on ->
            if (reverting) return@setOnCheckedChangeListener
            DataApi.alertSave(kind, id, JSONObject().put("enabled", on)) { _, e ->
                if (e != null) { toast("실패: $e"); reverting = true; sw.isChecked = !on; reverting = false } else refresh()
            }
        }
        row.findViewById<TextView>(R.id.tvCond).text = cond
        row.findViewById<TextView>(R.id.tvSub).text = listOf(
            if (a.optString("repeat") == "once") "한번만" else "매번",
            PriceAlert.modeById(a.optString("mode")).display,
        ).joinToString(" · ")
        // The caller's closure opens the dialog for its own kind with this alert's JSON.
        row.findViewById<View>(R.id.body).setOnClickListener { onEdit() }
        row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
            DataApi.alertDelete(kind, id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
        }
        rows.addView(row)
    }

    // ── 공통: 토글 그룹 (버튼 id → 값, emoji가 아니면 작은 글자) ──
    private fun group(g: MaterialButtonToggleGroup, labels: List<Pair<String, String>>, sel: String, emoji: Boolean): Map<Int, String> {
        // Returns button id to value in the same order as `labels`. Non-emoji labels are shrunk to
        // 13sp.
        val ids = LinkedHashMap<Int, String>()
        labels.forEach { (value, label) ->
            val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
            b.id = View.generateViewId(); b.text = label
            if (!emoji) b.textSize = 13f
            ids[b.id] = value; g.addView(b)
        }
        // An unmatched `sel` leaves every button unchecked; each save then falls back to its own
        // default value.
        ids.entries.firstOrNull { it.value == sel }?.let { g.check(it.key) }
        return ids
    }

    // ── 실시간 청산 히트맵 ──
    private fun liqColumn(d: JSONObject, levs: Int, key: String, i: Int): Double {
        // Sums column `i` over the first `levs` rows of the 2D array under `key`. Missing cells
        // count as 0. Example: [[1,2],[3,4]] with levs 2 and i 1 gives 2+4 = 6. `getJSONArray(k)`
        // throws if there are fewer rows than `levs`.
        val a = d.getJSONArray(key); var s = 0.0
        for (k in 0 until levs) s += a.getJSONArray(k).optDouble(i, 0.0)
        return s
    }

    /**
     * Rebuilds one side's level list. An empty or missing array shows a single muted dash.
     */
    private fun renderLevelsFill(d: JSONObject, key: String, rowsId: Int, colorId: Int) {
        val rows = root.findViewById<LinearLayout>(rowsId); rows.removeAllViews()
        val arr = d.optJSONArray(key)?.objects() ?: emptyList()
        if (arr.isEmpty()) rows.addView(TextView(act).apply {
            text = "—"; setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 12f })
        arr.forEachIndexed { i, lv ->
            val title = TextView(act).apply {
                // Ranks are 1-based from array order. Example: index 0 at price 64250.4 gives "1차
                // 64,250".
                text = "${i + 1}차  ${String.format(Locale.US, "%,.0f", lv.optDouble("price"))}"
                setTextColor(ContextCompat.getColor(act, colorId)); textSize = 15f
                typeface = Typeface.MONOSPACE
                // Re-applies the monospace face just assigned, with bold style, so the title ends
                // up bold monospace.
                setTypeface(typeface, Typeface.BOLD)
            }
            val sub = TextView(act).apply {
                // Example: usd 2.5e6 and pct -1.234 give "$2.5M · -1.23%".
                text = "${fmtUsd(lv.optDouble("usd"))} · ${String.format(Locale.US, "%+.2f%%", lv.optDouble("pct"))}"
                setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 11f
            }
            rows.addView(title); rows.addView(sub)
        }
    }

    private fun renderLevels(d: JSONObject) {
        // Long levels use `R.color.down` and short levels `R.color.up`, matching the sides of the
        // 3% summary below.
        renderLevelsFill(d, "long", R.id.liqLongRows, R.color.down)
        renderLevelsFill(d, "short", R.id.liqShortRows, R.color.up)
    }

    /**
     * Picks the largest unit the value reaches. 1_234_000 gives "$1.2M", 12_345 gives "$12K", 999
     * gives "$999"; negative values take the plain branch.
     */
    private fun fmtUsd(v: Double): String = when {
        v >= 1e9 -> String.format(Locale.US, "$%.2fB", v / 1e9)
        v >= 1e6 -> String.format(Locale.US, "$%.1fM", v / 1e6)
        v >= 1e3 -> String.format(Locale.US, "$%.0fK", v / 1e3)
        else -> "$" + String.format(Locale.US, "%.0f", v)
    }

    /**
     * Makes two independent requests; a failed levels request is ignored and leaves the previous
     * level lists in place.
     */
    private fun refreshLiq() {
        DataApi.liqmap(liqPct) { d, err ->
            val time = root.findViewById<TextView>(R.id.tvLiqTime)
            // Falls back to a generic text when the callback gives no error string.
            if (d == null) { time.text = err ?: "연결 실패"; return@liqmap }
            val map = root.findViewById<LiqMapView>(R.id.liqMap)
            map.setData(d)
            // `asof` is passed to `Date` unscaled, i.e. read as milliseconds, unlike the
            // second-based `ts` fields.
            time.text = "갱신 ${tf.format(Date(d.optLong("asof")))}"
            // 3% 연동 카드: 현재가 ±3% 안 구간의 양쪽 청산 규모.
            val price = d.optDouble("price"); val n = d.optInt("n"); val levs = d.getJSONArray("levs").length()
            // `n` is the bucket count. Each entry totals one price bucket across all `levs`
            // leverage rows.
            val longs = DoubleArray(n) { liqColumn(d, levs, "long", it) }
            val shorts = DoubleArray(n) { liqColumn(d, levs, "short", it) }
            var longUsd = 0.0; var shortUsd = 0.0
            for (i in 0 until n) {
                // `r` is the bucket's distance from the current price as a fraction. Example:
                // price 60000 and bucket 58800 give r = -0.02, counted on the long side.
                val r = map.bucketPrice(i) / price - 1.0
                // Both bounds are inclusive at exactly ±3%. The bucket at r = 0 counts on neither
                // side.
                if (r < 0 && r >= -0.03) longUsd += longs[i]   // 하락 시 롱 청산 (아래)
                if (r > 0 && r <= 0.03) shortUsd += shorts[i]   // 상승 시 숏 청산 (위)
            }
            // Bucket sums are multiplied by the current price before formatting. Example: longUsd
            // 50 at price 60000 gives 3,000,000, shown as "$3.0M".
            root.findViewById<TextView>(R.id.tvLiq3).text =
                "3% 하락 시 롱 청산 ${fmtUsd(longUsd * price)}  ·  3% 상승 시 숏 청산 ${fmtUsd(shortUsd * price)}"
        }
        DataApi.liqLevels { d, _ -> if (d != null) renderLevels(d) }
    }

    // ── 공포와 탐욕 알람 ──
    private fun fngZone(v: Int): String = when { v <= 24 -> "극단적 공포"; v <= 44 -> "공포"; v <= 55 -> "중립"; v <= 74 -> "탐욕"; else -> "극단적 탐욕" }

    private fun renderFngAlerts(list: List<JSONObject>) {
        val rows = root.findViewById<LinearLayout>(R.id.fngAlertRows); rows.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoFngAlert).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            // Bands from `fngZone`: up to 24, 25–44, 45–55, 56–74, and 75 up. "zone" ignores the
            // value; any cond other than "zone" or "below" is shown as "이상". Example: below 20
            // gives "지수 20 이하 (극단적 공포)".
            val cond = when (a.optString("cond")) {
                "zone" -> "구간이 바뀔 때 (공포↔중립↔탐욕)"
                "below" -> "지수 ${a.optInt("value")} 이하 (${fngZone(a.optInt("value"))})"
                else -> "지수 ${a.optInt("value")} 이상 (${fngZone(a.optInt("value"))})"
            }
            alertRow(rows, "fng", a, cond) { fngDialog(a) }
        }
    }

    /**
     * Defaults for a new alert: cond zone, repeat every, value 50, mode phone.
     */
    private fun fngDialog(existing: JSONObject?) {
        val v = inf.inflate(R.layout.dialog_fng_alert, null)
        val gCond = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val help = v.findViewById<TextView>(R.id.tvCondHelp)
        val box = v.findViewById<View>(R.id.valueBox)
        val tvValue = v.findViewById<TextView>(R.id.tvValue)
        val slider = v.findViewById<Slider>(R.id.slider)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val condIds = group(gCond, listOf("zone" to "구간 바뀔 때", "below" to "이하", "above" to "이상"), existing?.optString("cond") ?: "zone", false)
        val repIds = group(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "every", false)
        val (gMode, modeIds) = bindMode(v, existing)
        // Set before the first `sync()` so the value label starts with the stored number.
        slider.value = (existing?.optInt("value") ?: 50).toFloat()
        fun sync() {
            val c = condIds[gCond.checkedButtonId]
            // The value box is only hidden for "zone"; the slider value is still saved in the
            // body.
            box.visibility = if (c == "zone") View.GONE else View.VISIBLE
            help.text = if (c == "zone") "극단적 공포 ↔ 공포 ↔ 중립 ↔ 탐욕 ↔ 극단적 탐욕 구간을 넘어갈 때마다" else "지수가 설정값에 닿으면 (하루 1회 갱신)"
            tvValue.text = "${slider.value.toInt()}  ${fngZone(slider.value.toInt())}"
        }
        sync()
        gCond.addOnButtonCheckedListener { _, _, c -> if (c) sync() }
        // Fires on every slider move, keeping the number and zone name in step, e.g. 30 shows "30
        // 공포".
        slider.addOnChangeListener { _, _, _ -> sync() }
        val dlg = MaterialAlertDialogBuilder(act).setTitle(if (existing == null) "탐욕지수 알람 추가" else "탐욕지수 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        // No validation is needed: every field comes from a toggle group or the slider, each with
        // a fallback.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val body = JSONObject()
                .put("cond", condIds[gCond.checkedButtonId] ?: "zone")
                .put("value", slider.value.toInt())
                .put("repeat", repIds[gRep.checkedButtonId] ?: "every")
                .put("mode", modeIds[gMode.checkedButtonId] ?: "phone")
                .put("enabled", true)
            DataApi.alertSave("fng", existing?.optString("id"), body) { _, e ->
                if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
            }
        }
    }

    // ── 고액 트레이더 비율 알람 ──
    private fun renderTopAlerts(list: List<JSONObject>) {
        // Same rebuild pattern as the other lists: clear rows, toggle the empty text, add one row
        // per alert.
        val rows = root.findViewById<LinearLayout>(R.id.topAlertRows); rows.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoTopAlert).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            // Anything other than "account" is shown as 포지션, and any cond other than "below" as
            // 이상.
            val basis = if (a.optString("basis") == "account") "계정" else "포지션"
            val cond = if (a.optString("cond") == "below") "이하" else "이상"
            // `pct` is truncated for display, so 70.9 shows as 70.
            alertRow(rows, "top", a, "$basis 기준 롱 ${a.optDouble("pct").toInt()}% $cond") { topDialog(a) }
        }
    }

    /**
     * Defaults for a new alert: position basis, above, once, 70%, mode phone.
     */
    private fun topDialog(existing: JSONObject?) {
        val v = inf.inflate(R.layout.dialog_top_alert, null)
        val gBasis = v.findViewById<MaterialButtonToggleGroup>(R.id.basisGroup)
        val gCond = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val tvValue = v.findViewById<TextView>(R.id.tvValue)
        val slider = v.findViewById<Slider>(R.id.slider)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val basisIds = group(gBasis, listOf("position" to "포지션 (금액)", "account" to "계정 (사람 수)"), existing?.optString("basis") ?: "position", false)
        val condIds = group(gCond, listOf("above" to "이상이면 알람", "below" to "이하면 알람"), existing?.optString("cond") ?: "above", false)
        val repIds = group(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "once", false)
        val (gMode, modeIds) = bindMode(v, existing)
        slider.value = (existing?.optDouble("pct")?.toInt() ?: 70).toFloat()
        // Long and short always add up to 100. Example: 65 shows "롱 65%  /  숏 35%".
        fun sync() { val p = slider.value.toInt(); tvValue.text = "롱 $p%  /  숏 ${100 - p}%" }
        sync(); slider.addOnChangeListener { _, _, _ -> sync() }
        val dlg = MaterialAlertDialogBuilder(act).setTitle(if (existing == null) "고액 트레이더 알람 추가" else "고액 트레이더 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        // `pct` is saved as a whole number taken from the slider.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val body = JSONObject()
                .put("basis", basisIds[gBasis.checkedButtonId] ?: "position")
                .put("cond", condIds[gCond.checkedButtonId] ?: "above")
                .put("pct", slider.value.toInt())
                .put("repeat", repIds[gRep.checkedButtonId] ?: "once")
                .put("mode", modeIds[gMode.checkedButtonId] ?: "phone")
                .put("enabled", true)
            DataApi.alertSave("top", existing?.optString("id"), body) { _, e ->
                if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
            }
        }
    }

    // ── 청산 구간 접근 알람 ──
    private fun renderLiqAlerts(list: List<JSONObject>) {
        // Same rebuild pattern as the other lists, using the liq row container and empty text.
        val rows = root.findViewById<LinearLayout>(R.id.liqAlertRows); rows.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoLiqAlert).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            // Any side other than "long" or "short", including "both" or a missing one, reads as
            // both sides.
            val side = when (a.optString("side")) { "long" -> "롱 청산"; "short" -> "숏 청산"; else -> "롱·숏 청산" }
            // A missing `ranks` counts as 1. Example: 3 gives the band "1~3차".
            val r = a.optInt("ranks", 1)
            val band = if (r == 1) "1차" else "1~${r}차"
            // Always two decimals, e.g. 0.5 shows as "0.50".
            val within = String.format(Locale.US, "%.2f", a.optDouble("within"))
            alertRow(rows, "liq", a, "$side $band 구간에 $within% 이내 접근") { liqDialog(a) }
        }
    }

    private fun liqDialog(existing: JSONObject?) {
        val v = inf.inflate(R.layout.dialog_liq_alert, null)
        val gSide = v.findViewById<MaterialButtonToggleGroup>(R.id.sideGroup)
        val gRank = v.findViewById<MaterialButtonToggleGroup>(R.id.rankGroup)
        val tvValue = v.findViewById<TextView>(R.id.tvValue)
        val slider = v.findViewById<Slider>(R.id.slider)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val sideIds = group(gSide, listOf("both" to "둘 다", "long" to "롱 청산 (아래)", "short" to "숏 청산 (위)"), existing?.optString("side") ?: "both", false)
        // The stored integer is turned into a string to match the "1", "2", "3" button values; any
        // other count leaves no rank preselected.
        val rankIds = group(gRank, listOf("1" to "1차만", "2" to "1~2차", "3" to "1~3차"), (existing?.optInt("ranks")?.toString() ?: "1"), false)
        val repIds = group(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "every", false)
        val (gMode, modeIds) = bindMode(v, existing)
        // 0.5 is the default distance for a new alert.
        val w = existing?.optDouble("within") ?: 0.5
        // Snaps to the 0.05 step grid and clamps to 0.05–3.0. Example: 0.37 / 0.05 = 7.4 rounds to
        // 7, giving 0.35; a stored 5.0 becomes 3.0.
        slider.value = (Math.round(w / 0.05) * 0.05).toFloat().coerceIn(0.05f, 3.0f)
        fun sync() { tvValue.text = String.format(Locale.US, "%.2f%% 이내", slider.value) }
        sync(); slider.addOnChangeListener { _, _, _ -> sync() }
        val dlg = MaterialAlertDialogBuilder(act).setTitle(if (existing == null) "청산 구간 접근 알람 추가" else "청산 구간 접근 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        // `within` is rounded to two decimals so float noise is not saved. Example: 0.35000001
        // becomes 0.35.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val body = JSONObject()
                .put("side", sideIds[gSide.checkedButtonId] ?: "both")
                .put("ranks", (rankIds[gRank.checkedButtonId] ?: "1").toInt())
                .put("within", Math.round(slider.value * 100) / 100.0)
                .put("repeat", repIds[gRep.checkedButtonId] ?: "every")
                .put("mode", modeIds[gMode.checkedButtonId] ?: "phone")
                .put("enabled", true)
            DataApi.alertSave("liq", existing?.optString("id"), body) { _, e ->
                if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
            }
        }
    }


    // ── 공용: 알람 모드 토글 ──
    private fun bindMode(v: View, existing: JSONObject?): Pair<MaterialButtonToggleGroup, Map<Int, String>> {
        // Shared mode picker for the fng, top and liq dialogs, preselecting the stored mode or
        // "phone".
        val gMode = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val tvModeName = v.findViewById<TextView>(R.id.tvModeName)
        val modeIds = group(gMode, AlarmMode.entries.map { PriceAlert.modeId(it) to it.emoji },
            existing?.optString("mode") ?: "phone", true)
        fun sync() {
            val m = PriceAlert.modeById(modeIds[gMode.checkedButtonId])
            // `AlarmMode.FORCE` gets the full-screen suffix; every other mode gets the banner
            // suffix.
            tvModeName.text = m.display + if (m == AlarmMode.FORCE) " · 전체화면 알람" else " · 상단 배너"
        }
        sync(); gMode.addOnButtonCheckedListener { _, _, c -> if (c) sync() }
        // Returns the group with its id map so the caller's save handler can read the checked
        // mode.
        return gMode to modeIds
    }

    /**
     * Short toast on the activity, used for validation and server errors.
     */
    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()
}
