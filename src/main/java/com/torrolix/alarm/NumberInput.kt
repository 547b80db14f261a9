/*
 * Shows numbers with thousands separators. attach hooks a watcher that rewrites the field through
 * format, and numberValue strips the commas again when the value is read.
 */
package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** 콤마 붙은 입력값을 숫자로 읽기 (콤마 제거 후 변환). */
fun EditText.numberValue(): Double? = text?.toString()?.replace(",", "")?.trim()?.toDoubleOrNull()

/** 천단위 콤마 실시간 표시 (숫자 입력란용, 입력/붙여넣기/수정 모두 자동 콤마).
 *  표시는 콤마, 계산 시엔 콤마를 제거해 쓴다. */
object NumberInput {
    fun attach(et: EditText) {
        et.addTextChangedListener(object : TextWatcher {
            // setText below fires this callback again, and the flag makes that nested call return
            // at once.
            private var editing = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (editing || s == null) return
                editing = true
                val raw = s.toString()
                val formatted = format(raw)
                if (formatted != raw) {
                    // Keeps the cursor the same distance from the end, because commas are inserted
                    // to its left. For example, "12345|" with fromEnd 0 becomes "12,345|".
                    val fromEnd = raw.length - et.selectionStart
                    et.setText(formatted)
                    et.setSelection((formatted.length - fromEnd).coerceIn(0, formatted.length))
                }
                editing = false
            }
        })
    }

    /** "1234567.89" → "1,234,567.89" (소수부와 -부호 보존). 숫자가 아니면 원본 그대로. */
    fun format(raw: String): String {
        val clean = raw.replace(",", "")
        // Input that is only commas, such as ",", comes back as "".
        if (clean.isEmpty()) return clean
        val neg = clean.startsWith("-")
        val body = if (neg) clean.substring(1) else clean
        val dot = body.indexOf('.')
        val intPart = if (dot >= 0) body.substring(0, dot) else body
        val frac = if (dot >= 0) body.substring(dot) else ""
        // A lone "-" or non-digits before the dot, such as "1e5", return the raw text unchanged.
        // The part from the first dot onward is kept verbatim.
        if (intPart.isEmpty() || !intPart.all { it.isDigit() }) return raw
        val sb = StringBuilder()
        // Groups from the right: "1234567" reversed gives "765,432,1", which reversed back is
        // "1,234,567".
        intPart.reversed().forEachIndexed { i, ch ->
            if (i > 0 && i % 3 == 0) sb.append(',')
            sb.append(ch)
        }
        return (if (neg) "-" else "") + sb.reverse() + frac
    }
}
