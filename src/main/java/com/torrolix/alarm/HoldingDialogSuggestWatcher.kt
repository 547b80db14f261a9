/*
 * Debounces search suggestions: each edit cancels any pending suggest run on the portfolio's
 * handler and schedules a new one 300 ms later.
 */
package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

internal class HoldingDialogSuggestWatcher(
    private val picking: Ref.BooleanRef,
    private val portfolio: PortfolioView,
    private val suggest: Runnable
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        if (picking.element) return // 목록에서 선택해 채우는 중엔 다시 요청 안 함
        // Removing first keeps at most one run pending. For example, edits at 0, 100 and 250 ms
        // produce a single run at 550 ms.
        portfolio.handler.removeCallbacks(suggest)
        portfolio.handler.postDelayed(suggest, 300)
    }
}
