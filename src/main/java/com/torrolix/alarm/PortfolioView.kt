package com.torrolix.alarm

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** 포트폴리오 화면:
 *  · 보유 종목은 기기에만 저장 (HoldingStore) — 탭이 보이는 동안 10초마다 서버에서 시세 조회
 *  · 종목별 매수가·수량·현재가·손익·수익률 + 합계 (호가 통화가 섞이면 응답의 usd_krw 로 원화 환산, USDT≈USD)
 *  · 보유 종목 추가/수정 다이얼로그 (거래소 버튼, 주식 종목 검색, 현재가, 입력하면서 미리 계산)
 *  · 포트폴리오 알람 (kind "port") — 보유 종목 하나의 수익률(%) 또는 현재가가 목표에 닿으면 알람.
 *    알람 한 건: ex, coin, name, buy, qty(서버가 손익을 계산하도록 보유 내용 사본), type(pnl_pct|price),
 *    currency(목표가 통화), value, cond(above|below — 저장 때 현재값과 비교해 정함), repeat, mode, enabled */
class PortfolioView(
    private val act: Activity,
    private val root: View,
) {
    /** 다이얼로그 리스너(검색 디바운스 등)도 같이 쓰는 메인 스레드 핸들러 */
    val handler = Handler(Looper.getMainLooper())
    private var running = false
    private val inf = LayoutInflater.from(act)

    private val holdingRows = root.findViewById<LinearLayout>(R.id.holdingRows)
    private val noHolding = root.findViewById<TextView>(R.id.tvNoHolding)
    private val tvTotalBuy = root.findViewById<TextView>(R.id.tvTotalBuy)
    private val tvTotalNow = root.findViewById<TextView>(R.id.tvTotalNow)
    private val tvTotalPnl = root.findViewById<TextView>(R.id.tvTotalPnl)
    private val tvTotalPct = root.findViewById<TextView>(R.id.tvTotalPct)
    private val status = root.findViewById<TextView>(R.id.tvPortStatus)
    private val tvTime = root.findViewById<TextView>(R.id.tvPortTime)
    private val alertRows = root.findViewById<LinearLayout>(R.id.portAlertRows)
    private val noAlert = root.findViewById<TextView>(R.id.tvNoPortAlert)

    /** 마지막으로 받은 시세 — "ex:coin" → {price, name}. 조회가 실패하면 그대로 둔다. */
    private val quotes = HashMap<String, JSONObject>()
    /** 1 USD(USDT) = usdKrw 원 — 마지막 응답 값 */
    private var usdKrw: Double? = null
    /** 마지막 조회 실패 메시지 (성공하면 null) */
    private var lastError: String? = null

    private val tf = SimpleDateFormat("HH:mm:ss", Locale.KOREA)

    private val tick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 10_000)
        }
    }

    fun start() {
        // 두 번 start 해도 갱신 주기가 겹치지 않게
        if (running) return
        running = true
        render()
        handler.post(tick)
    }

    fun stop() {
        running = false
        // 대기 중인 다음 조회만 지운다. 이미 나간 요청은 돌아와서 그린다.
        handler.removeCallbacks(tick)
    }

    init {
        root.findViewById<Button>(R.id.btnAddHolding).setOnClickListener { holdingDialog(null) }
        root.findViewById<Button>(R.id.btnAddPortAlert).setOnClickListener { portAlertDialog(null, null) }
        render()
    }

    /** 보유 종목 시세 + 포트폴리오 알람 목록을 한 번에 받아온다 (보유가 없어도 알람 목록 때문에 호출). */
    private fun refresh() {
        val items = HoldingStore.all(act).map { it.ex to it.coin }.distinct()
        DataApi.portQuotes(items) { o, err ->
            if (o == null) {
                // 실패 — 마지막 값은 그대로 두고 상태만 바꾼다
                lastError = err ?: "오류"
                render()
                return@portQuotes
            }
            lastError = null
            quotes.clear()
            o.optJSONObject("quotes")?.let { q ->
                q.keys().forEach { k -> q.optJSONObject(k)?.let { quotes[k] = it } }
            }
            o.doubleOrNull("usd_krw")?.let { usdKrw = it }
            o.optLong("ts").takeIf { it > 0 }?.let { tvTime.text = "갱신 ${tf.format(Date(it * 1000))}" }
            render()
            renderAlerts(o.optJSONArray("alerts")?.objects() ?: emptyList())
        }
    }

    /** 보유가 바뀌면 바로 다시 그리고 시세도 새로 받는다 */
    private fun onHoldingsChanged() {
        render()
        refresh()
    }

    private fun priceOf(h: Holding): Double? = quotes[h.key]?.doubleOrNull("price")

    private fun nameOf(ex: String, coin: String): String? =
        quotes["$ex:$coin"]?.optString("name")?.takeIf { it.isNotBlank() && it != "null" && it != coin }

    /** quote 통화 금액을 원화로 — KRW 는 그대로, USD·USDT 는 usd_krw 로 (환율이 없으면 null) */
    private fun toKrw(v: Double, quote: String): Double? =
        if (quote == "KRW") v else usdKrw?.let { v * it }

    /** 보유 종목 행 + 합계 + 상태 */
    private fun render() {
        val list = HoldingStore.all(act)
        holdingRows.removeAllViews()
        noHolding.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (h in list) holdingRows.addView(holdingRow(h))

        // 합계 — 호가 통화가 하나면 그 통화로, 섞여 있으면 원화로 환산. 시세가 없는 종목은 매수가로 평가(손익 0).
        val quoteSet = list.map { it.quote }.toSet()
        val unit = if (quoteSet.size == 1) quoteSet.first() else "KRW"
        var buy = 0.0
        var now = 0.0
        var convertible = true
        for (h in list) {
            val cost = h.buy * h.qty
            val value = (priceOf(h) ?: h.buy) * h.qty
            if (unit == h.quote) { buy += cost; now += value } else {
                val c = toKrw(cost, h.quote); val n = toKrw(value, h.quote)
                if (c == null || n == null) convertible = false else { buy += c; now += n }
            }
        }
        if (list.isEmpty() || !convertible) {
            listOf(tvTotalBuy, tvTotalNow, tvTotalPnl, tvTotalPct).forEach { it.text = "—" }
            signColor(tvTotalPnl, null); signColor(tvTotalPct, null)
        } else {
            val pnl = now - buy
            val pct = if (buy > 0) pnl / buy * 100 else null
            tvTotalBuy.text = "${amount(buy, unit)} $unit"
            tvTotalNow.text = "${amount(now, unit)} $unit"
            tvTotalPnl.text = "${signedAmount(pnl, unit)} $unit"
            tvTotalPct.text = pct?.let { pctText(it) } ?: "—"
            signColor(tvTotalPnl, pnl); signColor(tvTotalPct, pct)
        }

        // 상태 — 실패 / 시세 없는 종목 / 원화 환산 환율
        val missing = list.count { priceOf(it) == null }
        status.text = listOfNotNull(
            lastError?.let { "시세 조회 실패 — $it (마지막 값 표시)" },
            if (list.isNotEmpty() && missing > 0 && lastError == null) "시세 없음 ${missing}종목 (매수가로 계산)" else null,
            if (quoteSet.size > 1) usdKrw?.let { "원화 환산 1 USD = ${amount(it, "KRW")} KRW" }
                ?: "환율을 아직 못 받았어요" else null,
        ).joinToString("\n")
        status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** 보유 종목 한 줄 — 거래소 / 종목 / 매수가·수량 / 현재가 / 손익 / 수익률, 탭=수정, 🔔=알람, 삭제 */
    private fun holdingRow(h: Holding): View {
        val v = inf.inflate(R.layout.item_holding_row, holdingRows, false)
        val q = h.quote
        val p = priceOf(h)
        v.findViewById<TextView>(R.id.tvEx).text = PortEx.label(h.ex)
        v.findViewById<TextView>(R.id.tvCoin).text = nameOf(h.ex, h.coin)?.let { "$it · ${h.coin}" } ?: h.coin
        v.findViewById<TextView>(R.id.tvInfo).text =
            "매수 ${PriceAlert.formatPrice(h.buy, q)} $q · 수량 ${qtyText(h.qty)}"
        v.findViewById<TextView>(R.id.tvNow).text =
            p?.let { "현재 ${PriceAlert.formatPrice(it, q)} $q" } ?: "현재 —"
        val tvPnl = v.findViewById<TextView>(R.id.tvPnl)
        val tvPct = v.findViewById<TextView>(R.id.tvPct)
        if (p == null) {
            tvPnl.text = "—"; tvPct.text = "—"
            signColor(tvPnl, null); signColor(tvPct, null)
        } else {
            val pnl = (p - h.buy) * h.qty
            val pct = if (h.buy > 0) (p - h.buy) / h.buy * 100 else null
            tvPnl.text = "${signedAmount(pnl, q)} $q"
            tvPct.text = pct?.let { pctText(it) } ?: "—"
            signColor(tvPnl, pnl); signColor(tvPct, pct)
        }
        v.findViewById<View>(R.id.body).setOnClickListener { holdingDialog(h) }
        v.findViewById<View>(R.id.btnBell).setOnClickListener { portAlertDialog(null, h) }
        v.findViewById<View>(R.id.btnDelete).setOnClickListener {
            HoldingStore.remove(act, h.id)
            onHoldingsChanged()
        }
        return v
    }

    /** 손익 색 — 다른 탭과 같은 규칙 (0 이상 down, 음수 up, 값 없음 muted) */
    private fun signColor(tv: TextView, v: Double?) =
        tv.setTextColor(ContextCompat.getColor(act, when {
            v == null -> R.color.muted
            v >= 0 -> R.color.down
            else -> R.color.up
        }))

    // ── 포트폴리오 알람 목록 — 카드 탭=수정, 삭제 버튼=삭제, 스위치=활성 ──
    private fun renderAlerts(list: List<JSONObject>) {
        alertRows.removeAllViews()
        noAlert.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            val row = inf.inflate(R.layout.item_price_alert_row, alertRows, false)
            val id = a.getString("id")
            val sw = row.findViewById<MaterialSwitch>(R.id.swEnabled)
            sw.isChecked = a.optBoolean("enabled", true)
            var reverting = false // 실패로 되돌릴 때는 다시 저장하지 않는다
            sw.setOnCheckedChangeListener { _, on ->
                if (reverting) return@setOnCheckedChangeListener
                DataApi.alertSave(KIND, id, JSONObject().put("enabled", on)) { _, e ->
                    if (e != null) { toast("실패: $e"); reverting = true; sw.isChecked = !on; reverting = false } else refresh()
                }
            }
            row.findViewById<TextView>(R.id.tvCond).text = alertText(a)
            row.findViewById<TextView>(R.id.tvSub).text = listOf(
                if (a.optString("repeat") == "every") "매번" else "한번만",
                PriceAlert.modeById(a.optString("mode")).display,
            ).joinToString(" · ")
            row.findViewById<View>(R.id.body).setOnClickListener { portAlertDialog(a, null) }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                DataApi.alertDelete(KIND, id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
            }
            alertRows.addView(row)
        }
    }

    /** 예: "업비트 BTC 수익률 +10.0% 이상", "바이낸스 ETH 현재가 4,000 USDT 이하" */
    private fun alertText(a: JSONObject): String {
        val ex = a.optString("ex"); val coin = a.optString("coin")
        val who = "${PortEx.label(ex)} ${a.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: coin}"
        val cond = if (a.optString("cond") == "below") "이하" else "이상"
        val v = a.optDouble("value")
        return if (a.optString("type") == "price") {
            val cur = a.optString("currency").ifBlank { PortEx.quote(ex) }
            "$who 현재가 ${PriceAlert.formatPrice(v, cur)} $cur $cond"
        } else "$who 수익률 ${String.format(Locale.US, "%+.1f%%", v)} $cond"
    }

    /** 알람 대상의 지금 값 — pnl_pct 는 수익률(%), price 는 currency 로 본 현재가. 시세가 없으면 null */
    private fun currentValue(ex: String, coin: String, type: String, currency: String): Double? {
        val h = HoldingStore.all(act).firstOrNull { it.ex == ex && it.coin == coin } ?: return null
        val p = priceOf(h) ?: return null
        return if (type == "pnl_pct") {
            if (h.buy > 0) (p - h.buy) / h.buy * 100 else null
        } else if (currency == h.quote) p else if (currency == "KRW") toKrw(p, h.quote) else null
    }

    // ── 토글 그룹 버튼 (버튼 id → 값). small=작은 글씨 가로폭은 내용만큼 ──
    private fun addButton(g: MaterialButtonToggleGroup, text: String, small: Boolean = true): MaterialButton {
        val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
        b.id = View.generateViewId()
        b.text = text
        if (small) {
            b.textSize = 13f
            (b.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width = ViewGroup.LayoutParams.WRAP_CONTENT; it.weight = 0f; b.layoutParams = it
            }
        }
        g.addView(b)
        return b
    }

    private fun group(
        g: MaterialButtonToggleGroup,
        labels: List<Pair<String, String>>,
        sel: String?,
        emoji: Boolean = false,
    ): LinkedHashMap<Int, String> {
        val ids = LinkedHashMap<Int, String>()
        for ((value, label) in labels) ids[addButton(g, label, !emoji).id] = value
        ids.entries.firstOrNull { it.value == sel }?.let { g.check(it.key) }
        return ids
    }

    /** 선택된 거래소 버튼이 보이도록 가로 스크롤 */
    private fun scrollToChecked(g: MaterialButtonToggleGroup) = g.post {
        val b = g.findViewById<View>(g.checkedButtonId) ?: return@post
        (g.parent as? HorizontalScrollView)?.smoothScrollTo((b.left - 24).coerceAtLeast(0), 0)
    }

    // ── 보유 종목 추가/수정 다이얼로그 ──
    private fun holdingDialog(existing: Holding?) {
        val v = inf.inflate(R.layout.dialog_holding, null)
        val exGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.exGroup)
        val etCoin = v.findViewById<MaterialAutoCompleteTextView>(R.id.etCoin)
        val tvNow = v.findViewById<TextView>(R.id.tvNow)
        val etBuy = v.findViewById<TextInputEditText>(R.id.etBuy).also { NumberInput.attach(it) }
        val etQty = v.findViewById<TextInputEditText>(R.id.etQty).also { NumberInput.attach(it) }
        val tvPreview = v.findViewById<TextView>(R.id.tvPreview)

        // 거래소 버튼 — PortEx.ALL 전부
        val exIds = LinkedHashMap<Int, String>()
        for ((id, label) in PortEx.ALL) exIds[addButton(exGroup, label).id] = id
        val startEx = existing?.ex ?: PortEx.ALL.first().first
        exIds.entries.firstOrNull { it.value == startEx }?.let { exGroup.check(it.key) }
        scrollToChecked(exGroup)

        val lastPrice = Ref.ObjectRef<Double?>()   // 지금 종목의 현재가 (모르면 null)
        val picking = Ref.BooleanRef()             // 목록에서 고른 코드를 채우는 중

        existing?.let {
            etCoin.setText(it.coin, false)
            etBuy.setText(plain(it.buy)); etQty.setText(plain(it.qty))
        }

        // 종목 검색 — 주식(us·kr)만. 결과 목록에서 고르면 코드가 채워지고 현재가를 조회한다.
        var shownCodes: List<String> = emptyList()   // 지금 목록의 코드들
        val suggest = Runnable {
            val ex = exIds[exGroup.checkedButtonId] ?: return@Runnable
            val q = etCoin.text.toString().trim()
            if (!PortEx.isStock(ex) || q.length < (if (ex == "kr") 1 else 2)) return@Runnable
            // 목록에서 고른 코드가 그대로 있으면 다시 검색하지 않는다 (고를 때 목록 글자가 잠깐 들어가며 예약된 검색)
            if (q.uppercase() in shownCodes) return@Runnable
            DataApi.portSearch(q, ex) { sr, _ ->
                val items = sr?.optJSONArray("results")?.objects() ?: return@portSearch
                if (items.isEmpty()) return@portSearch
                // 그 사이 입력이나 거래소가 바뀌었으면 버림
                if (etCoin.text.toString().trim() != q || exIds[exGroup.checkedButtonId] != ex) return@portSearch
                val labels = items.map {
                    if (ex == "kr") "${it.optString("name")}  (${it.optString("symbol")})"
                    else "${it.optString("symbol")}  ${it.optString("name").take(24)}"
                }.toMutableList()
                val codes = items.map { it.optString("symbol") }.toMutableList()
                shownCodes = codes.map { it.uppercase() }
                etCoin.setAdapter(NoFilterAdapter(act, labels))
                etCoin.onItemClickListener = PortfolioViewItemClickListener(
                    picking, ex, this, labels, codes, etCoin, tvNow, exIds, exGroup,
                    lastPrice, etBuy, etQty, tvPreview)
                if (etCoin.hasFocus()) etCoin.showDropDown()
            }
        }
        etCoin.addTextChangedListener(HoldingDialogSuggestWatcher(picking, this, suggest))
        // 손으로 고치면 이전 현재가는 더 이상 이 종목 값이 아니다
        etCoin.doAfterTextChanged {
            if (picking.element) return@doAfterTextChanged
            lastPrice.element = null
            tvNow.text = "현재가 : —"
            holdingDialogPreview(etBuy, etQty, lastPrice, tvPreview, this, exIds, exGroup)
        }
        etCoin.onFocusChangeListener = PortfolioViewFocusListener(
            etCoin, tvNow, exIds, exGroup, lastPrice, this, etBuy, etQty, tvPreview)
        val preview = HoldingDialogPreviewWatcher(etBuy, etQty, lastPrice, tvPreview, this, exIds, exGroup)
        etBuy.addTextChangedListener(preview)
        etQty.addTextChangedListener(preview)

        // 거래소를 바꾸면 검색 목록을 비우고 현재가를 다시 조회
        exGroup.addOnButtonCheckedListener { _, _, checked ->
            if (!checked) return@addOnButtonCheckedListener
            etCoin.setAdapter(null); shownCodes = emptyList()
            lastPrice.element = null
            lookupPrice(etCoin, tvNow, exIds, exGroup, lastPrice, this, etBuy, etQty, tvPreview)
        }

        if (existing != null) lookupPrice(etCoin, tvNow, exIds, exGroup, lastPrice, this, etBuy, etQty, tvPreview)
        else tvNow.text = "현재가 : —"
        holdingDialogPreview(etBuy, etQty, lastPrice, tvPreview, this, exIds, exGroup)

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "보유 종목 추가" else "보유 종목 수정")
            .setView(v)
            .setNegativeButton("취소", null)
            .setPositiveButton("저장", null)
            .create()
        dlg.setOnDismissListener { handler.removeCallbacks(suggest) }
        dlg.show()
        // show() 뒤에 직접 — 검사에 걸리면 다이얼로그가 열린 채로 남는다
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(PortfolioViewSaveClickListener(
            etCoin, etBuy, etQty, this, exIds, exGroup, tvNow, lastPrice, tvPreview, existing, dlg))
    }

    // ── 포트폴리오 알람 추가/수정 다이얼로그 ──
    // 거래소(보유한 곳만) → 그 거래소 보유 종목 → 종류(수익률/현재가) → 목표값(+현재가면 통화) → 알람 방법
    private fun portAlertDialog(existing: JSONObject?, preset: Holding?) {
        val holdings = HoldingStore.all(act)
        if (holdings.isEmpty()) { toast("먼저 보유 종목을 추가하세요"); return }
        val v = inf.inflate(R.layout.dialog_port_alert, null)
        val exGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.exGroup)
        val holdingGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.holdingGroup)
        val kindGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.kindGroup)
        val currencyGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.basisGroup)
        val tilValue = v.findViewById<TextInputLayout>(R.id.tilValue)
        val etValue = v.findViewById<TextInputEditText>(R.id.etValue).also { NumberInput.attach(it) }
        val tvTarget = v.findViewById<TextView>(R.id.tvTarget)
        val tvPreview = v.findViewById<TextView>(R.id.tvPreview)
        val modeGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val tvModeName = v.findViewById<TextView>(R.id.tvModeName)

        // 작성 중인 알람 — 수정이면 기존 알람의 사본, 새로 만들면 🔔 누른 종목
        val json = if (existing != null) JSONObject(existing.toString()) else JSONObject()
        if (existing == null) {
            json.put("type", "pnl_pct")
            preset?.let { json.put("ex", it.ex).put("coin", it.coin) }
        }
        val startEx = json.optString("ex").takeIf { ex -> holdings.any { it.ex == ex } } ?: holdings.first().ex
        json.put("ex", "")   // 아래 첫 거래소 선택이 "바뀐 것"으로 처리되도록 비워 둔다
        val startValue = existing?.doubleOrNull("value")

        val exIds = group(exGroup, PortEx.ALL.filter { (id, _) -> holdings.any { it.ex == id } }, null)
        val typeIds = group(kindGroup, listOf("pnl_pct" to "수익률 %", "price" to "현재가"), json.optString("type"))
        val modes = AlarmMode.entries.map { PriceAlert.modeId(it) }.toMutableList()
        val modeIds = group(modeGroup, modes.map { it to PriceAlert.modeById(it).emoji },
            json.optString("mode").ifBlank { "phone" }, emoji = true)
        fun modeName() { tvModeName.text = PriceAlert.modeById(modeIds[modeGroup.checkedButtonId]).display }
        modeName()
        modeGroup.addOnButtonCheckedListener { _, _, c -> if (c) modeName() }

        val sources = mutableListOf<Pair<String, String>>()     // 고른 거래소의 보유 (ex, coin)
        val sourceIds = LinkedHashMap<Int, String>()            // 종목 버튼 id → coin
        val currencyIds = LinkedHashMap<Int, String>()          // 통화 버튼 id → 통화
        val currencies = mutableListOf<String>()

        fun sync() = alertPreview(this, json, tilValue, etValue, tvTarget, tvPreview, currencyGroup)
        kindGroup.addOnButtonCheckedListener { _, id, c -> if (c) { typeIds[id]?.let { json.put("type", it) }; sync() } }
        currencyGroup.addOnButtonCheckedListener { _, id, c -> if (c) { currencyIds[id]?.let { json.put("currency", it) }; sync() } }
        holdingGroup.addOnButtonCheckedListener { _, id, c -> if (c) { sourceIds[id]?.let { json.put("coin", it) }; sync() } }
        etValue.doAfterTextChanged { sync() }
        // 거래소 선택: 먼저 보유 목록·통화를 바꾸고(리스너 클래스), 이어서 종목 버튼을 다시 만든다
        exGroup.addOnButtonCheckedListener(PortfolioViewButtonCheckedListener(
            this, json, tvTarget, exIds, exGroup, tilValue, etValue, tvPreview,
            sources, currencyIds, currencyGroup, currencies))
        exGroup.addOnButtonCheckedListener { _, _, c ->
            if (!c) return@addOnButtonCheckedListener
            holdingGroup.removeAllViews(); sourceIds.clear()
            for ((ex, coin) in sources) sourceIds[addButton(holdingGroup, nameOf(ex, coin) ?: coin).id] = coin
            sourceIds.entries.firstOrNull { it.value == json.optString("coin") }?.let { holdingGroup.check(it.key) }
        }
        exIds.entries.firstOrNull { it.value == startEx }?.let { exGroup.check(it.key) }
        scrollToChecked(exGroup)
        startValue?.let { etValue.setText(plain(it)) }
        sync()

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "포트폴리오 알람 추가" else "포트폴리오 알람 수정")
            .setView(v)
            .setNegativeButton("취소", null)
            .setPositiveButton("저장", null)
            .create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(PortfolioViewConfirmClickListener(
            etValue, this, exIds, exGroup, json, currencyIds, currencyGroup, typeIds, kindGroup,
            sourceIds, holdingGroup, sources, modeIds, modeGroup, modes, dlg))
    }

    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()

    companion object {
        /** DataApi 알람 경로 (/port/alerts) */
        private const val KIND = "port"

        // ── 숫자 표기 ──
        /** 금액 — 원화는 정수, 그 밖은 소수 2자리. 예: 1234567.8 KRW → "1,234,568" */
        private fun amount(v: Double, quote: String): String =
            String.format(Locale.US, if (quote == "KRW") "%,.0f" else "%,.2f", v)

        private fun signedAmount(v: Double, quote: String): String =
            String.format(Locale.US, if (quote == "KRW") "%+,.0f" else "%+,.2f", v)

        /** 예: 5.555 → "+5.56%" */
        private fun pctText(v: Double) = String.format(Locale.US, "%+.2f%%", v)

        /** 수량 — 소수 8자리까지, 끝의 0 제거. 예: 0.50000000 → "0.5", 1200 → "1,200" */
        private fun qtyText(v: Double) =
            String.format(Locale.US, "%,.8f", v).trimEnd('0').trimEnd('.')

        /** 입력란에 다시 넣을 숫자 (콤마 없이, 끝의 0 제거) */
        private fun plain(v: Double) =
            String.format(Locale.US, "%.8f", v).trimEnd('0').trimEnd('.')

        /** 입력란의 종목 코드 — 앞뒤 공백 제거 + 대문자 */
        private fun codeOf(input: MaterialAutoCompleteTextView) = input.text.toString().trim().uppercase()

        /** 국내주식은 6자리 숫자 코드만 */
        private fun validCode(ex: String, code: String) =
            code.isNotEmpty() && (ex != "kr" || (code.length == 6 && code.all { it.isDigit() }))

        /** 입력된 종목의 현재가 조회 — 결과는 PortfolioViewQuoteResponseCallback 으로 */
        private fun lookupPrice(
            coinInput: MaterialAutoCompleteTextView,
            priceView: TextView,
            exIds: MutableMap<Int, String>,
            exGroup: MaterialButtonToggleGroup,
            lastPrice: Ref.ObjectRef<Double?>,
            portfolio: PortfolioView,
            buyInput: TextInputEditText,
            qtyInput: TextInputEditText,
            preview: TextView,
        ) {
            val ex = exIds[exGroup.checkedButtonId] ?: return
            val code = codeOf(coinInput)
            if (code.isEmpty()) { priceView.text = "현재가 : —"; return }
            if (!validCode(ex, code)) { priceView.text = "아래 목록에서 종목을 고르세요"; return }
            priceView.text = "현재가 : 조회 중…"
            DataApi.portPrice(ex, code, PortfolioViewQuoteResponseCallback(
                priceView, code, coinInput, exIds, exGroup, lastPrice, portfolio, buyInput, qtyInput, preview))
        }

        /** 현재가 표시 — "종목명 · 현재가 : 95,000,000 KRW" */
        private fun showPrice(label: TextView, price: Double, quote: String, name: String?) {
            val prefix = name?.takeIf { it.isNotBlank() && it != "null" }?.let { "$it · " } ?: ""
            label.text = "${prefix}현재가 : ${PriceAlert.formatPrice(price, quote)} $quote"
        }

        /** 매수가·수량이 바뀔 때 — 매수금액, (현재가를 알면) 평가금액과 손익 미리 계산 */
        fun holdingDialogPreview(
            buyInput: TextInputEditText,
            qtyInput: TextInputEditText,
            lastPrice: Ref.ObjectRef<Double?>,
            preview: TextView,
            portfolio: PortfolioView,
            exIds: MutableMap<Int, String>,
            exGroup: MaterialButtonToggleGroup,
        ) {
            val q = PortEx.quote(exIds[exGroup.checkedButtonId] ?: PortEx.ALL.first().first)
            val buy = buyInput.numberValue()
            val qty = qtyInput.numberValue()
            if (buy == null || qty == null || buy <= 0 || qty <= 0) {
                preview.text = "매수가와 수량을 넣으면 미리 계산해요"
                portfolio.signColor(preview, null)
                return
            }
            val cost = buy * qty
            val now = lastPrice.element
            if (now == null) {
                preview.text = "매수금액 ${amount(cost, q)} $q"
                portfolio.signColor(preview, null)
                return
            }
            val pnl = (now - buy) * qty
            preview.text = "매수금액 ${amount(cost, q)} $q · 평가금액 ${amount(now * qty, q)} $q\n" +
                "손익 ${signedAmount(pnl, q)} $q (${pctText((now - buy) / buy * 100)})"
            portfolio.signColor(preview, pnl)
        }

        /** 종목 입력란을 떠나면 현재가 조회 */
        fun onCoinFocusChange(
            coinInput: MaterialAutoCompleteTextView,
            priceView: TextView,
            exIds: MutableMap<Int, String>,
            exGroup: MaterialButtonToggleGroup,
            lastPrice: Ref.ObjectRef<Double?>,
            portfolio: PortfolioView,
            buyInput: TextInputEditText,
            qtyInput: TextInputEditText,
            preview: TextView,
            view: View,
            hasFocus: Boolean,
        ) {
            if (hasFocus || view !== coinInput) return
            // 이미 이 종목 값을 갖고 있으면 다시 묻지 않는다
            if (lastPrice.element != null) return
            lookupPrice(coinInput, priceView, exIds, exGroup, lastPrice, portfolio, buyInput, qtyInput, preview)
        }

        /** 검색 목록에서 고름 — market 은 목록을 검색한 시장(us/kr), labels 는 보이는 항목, codes 는 코드 */
        fun onSuggestionClick(
            picking: Ref.BooleanRef,
            market: String,
            portfolio: PortfolioView,
            labels: MutableList<String>,
            codes: MutableList<String>,
            coinInput: MaterialAutoCompleteTextView,
            priceView: TextView,
            exIds: MutableMap<Int, String>,
            exGroup: MaterialButtonToggleGroup,
            lastPrice: Ref.ObjectRef<Double?>,
            buyInput: TextInputEditText,
            qtyInput: TextInputEditText,
            preview: TextView,
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long,
        ) {
            val code = codes.getOrNull(position) ?: return
            // 다른 시장 목록이 남아 있던 경우 — 고른 것을 무시
            if (exIds[exGroup.checkedButtonId] != market) return
            // setText 가 검색 TextWatcher 를 부르므로, 그동안은 picking 으로 막는다
            picking.element = true
            coinInput.setText(code, false)
            coinInput.setSelection(code.length)
            picking.element = false
            coinInput.dismissDropDown()
            lastPrice.element = null
            priceView.text = "${labels.getOrNull(position)?.trim() ?: code} · 현재가 : 조회 중…"
            holdingDialogPreview(buyInput, qtyInput, lastPrice, preview, portfolio, exIds, exGroup)
            DataApi.portPrice(market, code, PortfolioViewQuoteLoadedCallback(
                coinInput, code, portfolio, PortEx.quote(market), picking, priceView, exIds, exGroup,
                lastPrice, buyInput, qtyInput, preview))
        }

        /** 목록에서 고른 종목의 현재가 응답 (quote = 고를 때의 호가 통화) */
        fun onQuoteLoaded(
            coinInput: MaterialAutoCompleteTextView,
            symbol: String,
            portfolio: PortfolioView,
            quote: String,
            picking: Ref.BooleanRef,
            priceView: TextView,
            exIds: MutableMap<Int, String>,
            exGroup: MaterialButtonToggleGroup,
            lastPrice: Ref.ObjectRef<Double?>,
            buyInput: TextInputEditText,
            qtyInput: TextInputEditText,
            preview: TextView,
            response: JSONObject?,
            message: String?,
        ) {
            // 다른 종목을 채우는 중이거나 입력/시장이 바뀌었으면 늦은 응답 — 버림
            if (picking.element || codeOf(coinInput) != symbol) return
            if (PortEx.quote(exIds[exGroup.checkedButtonId] ?: "") != quote) return
            val p = response?.doubleOrNull("price")
            lastPrice.element = p
            if (p == null) priceView.text = "현재가 : 조회 실패" + (message?.let { " ($it)" } ?: "")
            else showPrice(priceView, p, quote, response?.optString("name"))
            holdingDialogPreview(buyInput, qtyInput, lastPrice, preview, portfolio, exIds, exGroup)
        }

        /** 입력한 종목(symbol)의 현재가 응답 */
        fun onQuoteResponse(
            priceView: TextView,
            symbol: String,
            coinInput: MaterialAutoCompleteTextView,
            exIds: MutableMap<Int, String>,
            exGroup: MaterialButtonToggleGroup,
            lastPrice: Ref.ObjectRef<Double?>,
            portfolio: PortfolioView,
            buyInput: TextInputEditText,
            qtyInput: TextInputEditText,
            preview: TextView,
            response: JSONObject?,
            message: String?,
        ) {
            if (codeOf(coinInput) != symbol) return   // 입력이 바뀌었으면 늦은 응답
            val q = PortEx.quote(exIds[exGroup.checkedButtonId] ?: "")
            val p = response?.doubleOrNull("price")
            lastPrice.element = p
            if (p == null) priceView.text = "현재가 : 없는 종목이거나 조회 실패" + (message?.let { " ($it)" } ?: "")
            else showPrice(priceView, p, q, response?.optString("name"))
            holdingDialogPreview(buyInput, qtyInput, lastPrice, preview, portfolio, exIds, exGroup)
        }

        /** 보유 종목 저장 — 종목·매수가·수량·현재가 확인 뒤 HoldingStore.upsert */
        fun onSaveClick(
            coinInput: MaterialAutoCompleteTextView,
            buyInput: TextInputEditText,
            qtyInput: TextInputEditText,
            portfolio: PortfolioView,
            exIds: MutableMap<Int, String>,
            exGroup: MaterialButtonToggleGroup,
            priceView: TextView,
            lastPrice: Ref.ObjectRef<Double?>,
            preview: TextView,
            holding: Holding?,
            dialog: AlertDialog,
            view: View,
        ) {
            val ex = exIds[exGroup.checkedButtonId]
            val coin = codeOf(coinInput)
            val buy = buyInput.numberValue()
            val qty = qtyInput.numberValue()
            when {
                ex == null -> portfolio.toast("거래소를 고르세요")
                coin.isEmpty() -> portfolio.toast("종목을 입력하세요")
                !validCode(ex, coin) -> portfolio.toast("아래 목록에서 종목을 골라 주세요")
                buy == null || buy <= 0 -> portfolio.toast("매수가를 입력하세요")
                qty == null || qty <= 0 -> portfolio.toast("수량을 입력하세요")
                // 현재가를 못 받은 종목은 저장하지 않고 다시 조회 (없는 종목 방지)
                lastPrice.element == null -> {
                    portfolio.toast("${PortEx.label(ex)} $coin 현재가를 확인하는 중이에요 — 확인되면 다시 저장하세요")
                    lookupPrice(coinInput, priceView, exIds, exGroup, lastPrice, portfolio, buyInput, qtyInput, preview)
                }
                else -> {
                    // 수정이면 같은 id 로 덮어쓴다
                    HoldingStore.upsert(portfolio.act, Holding(holding?.id ?: UUID.randomUUID().toString(), ex, coin, buy, qty))
                    view.isEnabled = false
                    dialog.dismiss()
                    portfolio.onHoldingsChanged()
                }
            }
        }

        /** 알람 다이얼로그: 대상 종목의 지금 값(tvTarget), 목표값 칸 힌트, 통화 버튼 표시, 알람 문장 미리보기 */
        private fun alertPreview(
            portfolio: PortfolioView,
            json: JSONObject,
            valueLayout: TextInputLayout,
            valueInput: TextInputEditText,
            targetView: TextView,
            preview: TextView,
            currencyGroup: MaterialButtonToggleGroup,
        ) {
            val ex = json.optString("ex"); val coin = json.optString("coin")
            val type = json.optString("type").ifBlank { "pnl_pct" }
            val quote = PortEx.quote(ex)
            val currency = json.optString("currency").ifBlank { quote }
            val h = HoldingStore.all(portfolio.act).firstOrNull { it.ex == ex && it.coin == coin }
            if (h == null) {
                targetView.text = "${PortEx.label(ex)} — 종목을 고르세요"
            } else {
                val p = portfolio.priceOf(h)
                targetView.text = listOfNotNull(
                    "${PortEx.label(ex)} ${portfolio.nameOf(ex, coin) ?: coin}",
                    "매수 ${PriceAlert.formatPrice(h.buy, quote)} $quote",
                    p?.let { "현재 ${PriceAlert.formatPrice(it, quote)} $quote" } ?: "현재 —",
                    p?.takeIf { h.buy > 0 }?.let { pctText((it - h.buy) / h.buy * 100) },
                ).joinToString(" · ")
            }
            // 현재가 알람에서만 통화를 고른다 (원화 아닌 호가면 원화 환산도 가능)
            currencyGroup.visibility =
                if (type == "price" && currencyGroup.childCount > 1) View.VISIBLE else View.GONE
            valueLayout.hint = if (type == "price") "목표가 ($currency)" else "목표 수익률 (%)"
            val value = valueInput.numberValue()
            if (value == null || h == null) { preview.text = "목표값을 넣으세요"; return }
            val cur = portfolio.currentValue(ex, coin, type, currency)
            val cond = condOf(cur, value, type)
            val what = if (type == "price") "현재가가 ${PriceAlert.formatPrice(value, currency)} $currency"
                else "수익률이 ${String.format(Locale.US, "%+.2f%%", value)}"
            preview.text = "$what ${if (cond == "above") "이상" else "이하"}이 되면 알람"
        }

        /** 현재값보다 목표가 크면 above. 현재값을 모르면 수익률은 부호로, 가격은 above */
        private fun condOf(cur: Double?, value: Double, type: String): String = when {
            cur != null -> if (value >= cur) "above" else "below"
            type == "pnl_pct" && value < 0 -> "below"
            else -> "above"
        }

        /** 알람 다이얼로그의 거래소 선택 — 보유 목록(sources)·통화 버튼을 바꾸고 대상·힌트를 다시 그린다 */
        fun onExchangeButtonChecked(
            portfolio: PortfolioView,
            json: JSONObject,
            targetView: TextView,
            exIds: MutableMap<Int, String>,
            exGroup: MaterialButtonToggleGroup,
            valueLayout: TextInputLayout,
            valueInput: TextInputEditText,
            preview: TextView,
            sources: MutableList<Pair<String, String>>,
            currencyIds: MutableMap<Int, String>,
            currencyGroup: MaterialButtonToggleGroup,
            currencies: MutableList<String>,
            group: MaterialButtonToggleGroup?,
            checkedId: Int,
            isChecked: Boolean,
        ) {
            if (!isChecked || group !== exGroup) return
            val ex = exIds[checkedId] ?: return
            val changed = json.optString("ex") != ex
            json.put("ex", ex)
            // 이 거래소의 보유 종목
            sources.clear()
            HoldingStore.all(portfolio.act).filter { it.ex == ex }.forEach { sources += it.ex to it.coin }
            if (sources.none { it.second == json.optString("coin") }) json.put("coin", sources.firstOrNull()?.second ?: "")
            // 목표가 통화 — 호가 통화, 원화가 아니면 원화도
            val quote = PortEx.quote(ex)
            currencies.clear(); currencies += quote
            if (quote != "KRW") currencies += "KRW"
            currencyGroup.removeAllViews(); currencyIds.clear()
            for (c in currencies) currencyIds[portfolio.addButton(currencyGroup, c).id] = c
            val keep = json.optString("currency").takeIf { it in currencies } ?: quote
            json.put("currency", keep)
            currencyIds.entries.firstOrNull { it.value == keep }?.let { currencyGroup.check(it.key) }
            // 다른 종목의 목표가는 의미가 없으니 비운다 (수익률은 그대로 둔다)
            if (changed && json.optString("type") == "price") valueInput.setText("")
            alertPreview(portfolio, json, valueLayout, valueInput, targetView, preview, currencyGroup)
        }

        /** 알람 저장 (kind "port") — 대상 종목·목표값 확인, 조건은 지금 값과 비교해 정함 */
        fun onConfirmClick(
            valueInput: TextInputEditText,
            portfolio: PortfolioView,
            exIds: MutableMap<Int, String>,
            exGroup: MaterialButtonToggleGroup,
            json: JSONObject,
            currencyIds: MutableMap<Int, String>,
            currencyGroup: MaterialButtonToggleGroup,
            typeIds: MutableMap<Int, String>,
            typeGroup: MaterialButtonToggleGroup,
            sourceIds: MutableMap<Int, String>,
            sourceGroup: MaterialButtonToggleGroup,
            sources: MutableList<Pair<String, String>>,
            modeIds: MutableMap<Int, String>,
            modeGroup: MaterialButtonToggleGroup,
            modes: MutableList<String>,
            dialog: AlertDialog,
            view: View,
        ) {
            val ex = exIds[exGroup.checkedButtonId]
            val coin = sourceIds[sourceGroup.checkedButtonId]
            val h = if (ex != null && coin != null && (ex to coin) in sources)
                HoldingStore.all(portfolio.act).firstOrNull { it.ex == ex && it.coin == coin } else null
            if (ex == null || coin == null || h == null) { portfolio.toast("대상 종목을 고르세요"); return }
            val type = typeIds[typeGroup.checkedButtonId] ?: "pnl_pct"
            val value = valueInput.numberValue()
            if (value == null) { portfolio.toast(if (type == "price") "목표가를 입력하세요" else "목표 수익률을 입력하세요"); return }
            if (type == "price" && value <= 0) { portfolio.toast("목표가를 입력하세요"); return }
            if (type == "pnl_pct" && value <= -100) { portfolio.toast("수익률은 -100% 보다 커야 해요"); return }
            val currency = if (type == "price") currencyIds[currencyGroup.checkedButtonId] ?: h.quote else h.quote
            val mode = modeIds[modeGroup.checkedButtonId] ?: json.optString("mode").takeIf { it in modes } ?: "phone"
            val body = JSONObject()
                .put("ex", ex).put("coin", coin)
                .put("name", portfolio.nameOf(ex, coin) ?: coin)
                .put("buy", h.buy).put("qty", h.qty)
                .put("type", type).put("currency", currency).put("value", value)
                .put("cond", condOf(portfolio.currentValue(ex, coin, type, currency), value, type))
                .put("repeat", json.optString("repeat").ifBlank { "once" })
                .put("mode", mode)
                .put("enabled", true)
            val id = if (json.has("id")) json.optString("id") else null
            view.isEnabled = false   // 응답 전 두 번 눌러 두 건 생기지 않게
            DataApi.alertSave(KIND, id, body) { _, e ->
                view.isEnabled = true
                if (e != null) portfolio.toast("저장 실패: $e") else { dialog.dismiss(); portfolio.refresh() }
            }
        }
    }
}
