/*
 * Builds and runs a dialog for adding or editing a price alert, then sends the result to
 * `PriceAlertApi` for create or update. It fills an exchange toggle group, a coin field with
 * debounced symbol search, a current-price label, a price field with ±0.1% step buttons, and
 * condition, repeat and mode segments. Local closures share mutable state: `exchange`, `now`,
 * `stockName`, `picking` and `debounce`. The exchange listener and the text watcher both feed
 * `refreshNow`, which sets `now`. Saving is refused until `now` holds a price, so a symbol that
 * never returned a price cannot be stored.
 */
package com.torrolix.alarm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale
import org.json.JSONObject

/** The add/edit price alert dialog. */
object PriceAlertDialog {

    /**
     * Prefill order is `existing`, then the presets, then defaults. `onSaved` runs only after the
     * server call succeeds and the dialog is dismissed.
     */
    fun show(
        ctx: Context,
        existing: PriceAlert? = null,
        presetExchange: Exchange? = null,
        presetCoin: String? = null,
        onSaved: () -> Unit,
    ) {
        val inf = LayoutInflater.from(ctx)
        // Inflated without a parent because the view becomes the dialog's content through
        // `setView`.
        val v = inf.inflate(R.layout.dialog_price_alert, null)

        val exchangeGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.exchangeGroup)
        val etCoin = v.findViewById<AutoCompleteTextView>(R.id.etCoin)
        val tvNow = v.findViewById<TextView>(R.id.tvNow)
        val etPrice = v.findViewById<TextInputEditText>(R.id.etPrice)
        NumberInput.attach(etPrice)
        val condGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val repeatGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val modeGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val tvModeName = v.findViewById<TextView>(R.id.tvModeName)
        val etMemo = v.findViewById<TextInputEditText>(R.id.etMemo)

        // 거래소 버튼 — 모든 거래소를 작은 글씨로, 폭은 내용만큼
        val exIds = mutableMapOf<Int, Exchange>()
        // Makes each exchange button only as wide as its label by replacing the group's default
        // layout params with wrap-content width and zero weight. It also records which button id
        // maps to which exchange.
        fun addExBtn(e: Exchange) {
            val b = addButton(inf, exchangeGroup, e.shortLabel, true)
            b.layoutParams = (b.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT; weight = 0f
            }
            exIds[b.id] = e
        }
        Exchange.entries.forEach { addExBtn(it) }
        // The starting exchange comes from the edited alert first, then the preset, then UPBIT.
        var exchange: Exchange = existing?.exchange ?: presetExchange ?: Exchange.UPBIT
        // `first` finds a match here because a button was added for every `Exchange` entry just
        // above.
        exchangeGroup.check(exIds.entries.first { it.value == exchange }.key)
        // 선택된 버튼이 보이도록 가로 스크롤
        exchangeGroup.post {
            // Runs in `post` so the buttons have been laid out and `left` is valid. Scrolling
            // stops 24 px before the button and is clamped at 0.
            val b = exchangeGroup.findViewById<View>(exchangeGroup.checkedButtonId) ?: return@post
            (exchangeGroup.parent as? HorizontalScrollView)
                ?.smoothScrollTo((b.left - 24).coerceAtLeast(0), 0)
        }

        // Passing `false` sets the text without triggering the dropdown's filtering.
        etCoin.setText(existing?.coin ?: presetCoin ?: "", false)

        // Stays null until a price lookup succeeds. The save handler treats null as an unknown
        // symbol.
        var now: Double? = null
        // 종목명 — 현재가 라벨 앞에 붙는다.
        var stockName: String? = existing?.name

        // 현재가 표시 — KR은 정확히 6자리 숫자 코드일 때만 조회.
        fun refreshNow() {
            val coin = etCoin.text.toString().trim().uppercase()
            if (coin.isEmpty()) { tvNow.text = "현재가 : —"; now = null; return }
            // A KR symbol is looked up only once it is a 6-digit code, such as `005930`. Typed
            // names must first be resolved through the suggestion list.
            if (exchange == Exchange.KR && !(coin.length == 6 && coin.all { it.isDigit() })) {
                tvNow.text = "아래 목록에서 종목을 고르세요"; now = null; return
            }
            tvNow.text = "현재가 : 조회 중…"
            // The exchange is captured here so the callback can drop a response after the user
            // switches exchange or edits the symbol.
            val ex = exchange
            PriceAlertApi.price(ex, coin) { p, err ->
                if (etCoin.text.toString().trim().uppercase() != coin || exchange != ex) return@price  // stale 응답 무시
                now = p?.first
                // A name from the response replaces the stored name. A response without a name
                // leaves the earlier one in place.
                p?.second?.let { stockName = it }
                tvNow.text = p?.let {
                    // 종목명이 있으면 접두 — "종목 · 현재가"
                    val prefix = stockName?.let { n -> "$n · " } ?: ""
                    "${prefix}현재가 : ${PriceAlert.formatPrice(it.first, exchange.quote)} ${exchange.quote} (${exchange.marketLabel})"
                } ?: "현재가 : 없는 종목이거나 조회 실패"
            }
        }

        // 종목 검색 — 주식 거래소의 종목 입력창 자동완성. 400ms 디바운스.
        var picking = false                                  // 후보 선택 중엔 TextWatcher가 재검색 안 돌게
        var debounce: Runnable? = null
        // Search runs only for stock exchanges. KR needs at least 1 character and other exchanges
        // need 2. Empty or failed results leave the current adapter untouched.
        val suggest = Runnable {
            val q = etCoin.text.toString().trim()
            if (!exchange.isStock || q.length < (if (exchange == Exchange.KR) 1 else 2)) return@Runnable
            DataApi.portSearch(q, exchange.id) { sr, _ ->
                val items = sr?.optJSONArray("results")?.objects() ?: return@portSearch
                if (items.isEmpty()) return@portSearch
                if (etCoin.text.toString().trim() != q) return@portSearch   // 입력이 바뀌었으면 버림(stale 방지)
                val labels = items.map {
                    if (exchange == Exchange.KR) "${it.optString("name")}  (${it.optString("symbol")})"
                    else "${it.optString("symbol")}  ${it.optString("name").take(24)}"
                }
                // `labels`, `codes` and `names` share indexes, so the clicked position `pos`
                // selects the matching code and name.
                val codes = items.map { it.optString("symbol") }
                val names = items.map { it.optString("name") }
                // NoFilterAdapter — 이미 가져온 결과를 그대로 노출하고 클라이언트가 다시 걸러내지 않게
                etCoin.setAdapter(NoFilterAdapter(ctx, labels))
                etCoin.setOnItemClickListener { _, _, pos, _ ->
                    picking = true
                    // The name is kept only for KR, where the code alone shows nothing readable.
                    // Other stock exchanges clear it.
                    stockName = if (exchange == Exchange.KR) names[pos] else null
                    // `picking` is set around this `setText` so the text watcher does not clear
                    // `now` or start another search for the chosen code.
                    etCoin.setText(codes[pos], false); etCoin.setSelection(codes[pos].length)
                    picking = false
                    refreshNow()                    // 코드가 정해졌으니 현재가 조회
                }
                if (etCoin.hasFocus()) etCoin.showDropDown()
            }
        }
        exchangeGroup.addOnButtonCheckedListener { _, id, checked ->
            if (checked) {
                // An unknown id falls back to UPBIT.
                exchange = exIds[id] ?: Exchange.UPBIT
                etCoin.setAdapter(null)   // 구조가 다른 목록이 남지 않게 — 다음 검색이 채운다
                refreshNow()
            }
        }
        // Each edit cancels the pending runnable and schedules a new one 400 ms later, so only the
        // last keystroke in a burst triggers work. Stock exchanges get suggestions only; their
        // price is fetched after a pick or an exchange change.
        etCoin.doAfterTextChanged {
            if (picking) return@doAfterTextChanged
            // 손으로 고친 종목엔 이전 현재가가 맞지 않으니 새 조회 전까지 비운다
            now = null; tvNow.text = "현재가 : —"
            debounce?.let { etCoin.removeCallbacks(it) }
            val r = Runnable { if (exchange.isStock) suggest.run() else refreshNow() }
            debounce = r
            etCoin.postDelayed(r, 400)
        }

        // 현재가 ± 0.1%
        fun priceValue(): Double? =
            etPrice.text?.toString()?.replace(",", "")?.toDoubleOrNull()
        // For example, with KRW, 50123.4 becomes "50123". With another quote, 1234.56 becomes
        // "1234.6" and 0.012345 becomes "0.0123". `Locale.US` keeps the decimal point a dot, so
        // `priceValue` can parse it back.
        fun setPrice(p: Double) {
            // 가격 크기에 따라 소수 자릿수를 나눈다
            val s = when {
                exchange.quote == "KRW" && p >= 100 -> String.format(Locale.US, "%.0f", p)
                p >= 1000 -> String.format(Locale.US, "%.1f", p)
                p >= 1 -> String.format(Locale.US, "%.2f", p)
                else -> String.format(Locale.US, "%.4f", p)
            }
            etPrice.setText(s)
            etPrice.setSelection(s.length)   // 커서를 끝으로
        }
        fun step(sign: Int) {
            // The typed price is used first and the current price second. With neither, nothing
            // happens. Example: 1000 with sign +1 gives 1001.
            val base = priceValue() ?: now ?: return
            setPrice(base * (1 + sign * 0.001))
        }

        // When editing, the stored current price fills the label and counts as valid for saving,
        // so no fetch is needed unless it is missing.
        if (existing != null) {
            now = existing.priceNow
            tvNow.text = existing.priceNow?.let {
                "현재가 : ${PriceAlert.formatPrice(it, exchange.quote)} ${exchange.quote} (${exchange.marketLabel})"
            } ?: "현재가 : —"
            // 저장된 현재가가 없으면 새로 조회
            if (existing.priceNow == null) refreshNow()
        } else if (!presetCoin.isNullOrEmpty()) {
            // 코인이 미리 채워져 있으면 즉시 현재가 조회
            refreshNow()
        }
        if (existing != null) {
            // Commas are stripped so `priceValue` parses the prefilled text the same way as typed
            // text.
            etPrice.setText(PriceAlert.formatPrice(existing.price, exchange.quote).replace(",", ""))
        }

        v.findViewById<MaterialButton>(R.id.btnPlus).setOnClickListener { step(+1) }
        v.findViewById<MaterialButton>(R.id.btnMinus).setOnClickListener { step(-1) }

        // 조건 / 반복 / 알람 방법 세그먼트
        val condIds = mutableMapOf<Int, Condition>()
        // Each enum entry gets a button, and the id-to-value map resolves the checked button at
        // save time.
        Condition.entries.forEach { c -> condIds[addButton(inf, condGroup, c.label, true).id] = c }
        condIds.entries.first { it.value == (existing?.condition ?: Condition.ABOVE) }
            .let { condGroup.check(it.key) }

        val repIds = mutableMapOf<Int, AlertRepeat>()
        AlertRepeat.entries.forEach { r -> repIds[addButton(inf, repeatGroup, r.label, true).id] = r }
        repIds.entries.first { it.value == (existing?.repeat ?: AlertRepeat.ONCE) }
            .let { repeatGroup.check(it.key) }

        val modeIds = mutableMapOf<Int, AlarmMode>()
        AlarmMode.entries.forEach { m ->
            val b = addButton(inf, modeGroup, m.emoji); b.contentDescription = m.label; modeIds[b.id] = m
        }
        // Mode buttons show only an emoji. The label goes to `contentDescription` and the full
        // name to `tvModeName`.
        val startMode = existing?.mode ?: AlarmMode.FOLLOW_PHONE
        modeIds.entries.first { it.value == startMode }.let { modeGroup.check(it.key) }
        tvModeName.text = startMode.display
        modeGroup.addOnButtonCheckedListener { _, id, checked ->
            if (checked) modeIds[id]?.let { tvModeName.text = it.display }
        }

        etMemo.setText(existing?.memo ?: "")

        // The positive button is given a null listener here. After `show`, the listener is
        // replaced, so a failed check keeps the dialog open instead of dismissing it
        // automatically.
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(if (existing == null) "가격 알람 추가" else "가격 알람 수정")
            .setView(v)
            .setNegativeButton("취소", null)
            .setPositiveButton(if (existing == null) "저장" else "수정", null)  // click은 아래서 직접
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Checks run in order: symbol not empty, price positive, KR code format, then a known
            // current price. The first failure shows a toast and stops.
            val coin = etCoin.text.toString().trim().uppercase()
            val price = priceValue()
            if (coin.isEmpty()) { Toast.makeText(ctx, "종목을 입력하세요", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            if (price == null || price <= 0) { Toast.makeText(ctx, "설정가를 입력하세요", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // KR은 6자리 숫자 코드만 저장
            if (exchange == Exchange.KR && !(coin.length == 6 && coin.all { it.isDigit() })) {
                Toast.makeText(ctx, "아래 목록에서 종목을 골라 주세요", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            // 현재가를 못 받았으면 없는 종목으로 보고 저장하지 않고 다시 조회한다.
            if (now == null) {
                // Also starts a fresh lookup, so a retry can succeed once the price arrives.
                Toast.makeText(ctx, "${exchange.label}에 $coin 이(가) 없어요 (현재가를 못 받았어요)", Toast.LENGTH_SHORT).show()
                refreshNow()
                return@setOnClickListener
            }
            // An unchecked segment falls back to the same defaults used for the initial selection.
            val body = JSONObject()
                .put("exchange", exchange.id)
                .put("coin", coin)
                .put("price", price)
                .put("condition", (condIds[condGroup.checkedButtonId] ?: Condition.ABOVE).id)
                .put("repeat", (repIds[repeatGroup.checkedButtonId] ?: AlertRepeat.ONCE).id)
                .put("mode", PriceAlert.modeId(modeIds[modeGroup.checkedButtonId] ?: AlarmMode.FOLLOW_PHONE))
                .put("memo", etMemo.text?.toString()?.trim() ?: "")
                .put("enabled", true)
            // On error the dialog stays open with the message, so the user can retry.
            val done: (PriceAlert?, String?) -> Unit = { _, err ->
                if (err != null) Toast.makeText(ctx, "저장 실패: $err", Toast.LENGTH_LONG).show()
                else { dialog.dismiss(); onSaved() }
            }
            if (existing == null) PriceAlertApi.create(body, done)
            else PriceAlertApi.update(existing.id, body, done)
        }
    }

    /**
     * Each button gets a generated id so the maps can key on it. `small` shrinks the text to 13sp.
     */
    private fun addButton(inf: LayoutInflater, group: MaterialButtonToggleGroup, text: String, small: Boolean = false): MaterialButton {
        val b = inf.inflate(R.layout.item_mode_button, group, false) as MaterialButton
        b.id = View.generateViewId(); b.text = text
        if (small) b.textSize = 13f
        group.addView(b)
        return b
    }
}
