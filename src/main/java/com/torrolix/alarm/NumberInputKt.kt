@file:JvmName("NumberInputKt")

package com.torrolix.alarm

import android.widget.EditText

/** 콤마 붙은 입력값을 숫자로 읽기 (콤마 제거 후 변환). */
fun EditText.numberValue(): Double? = text?.toString()?.replace(",", "")?.trim()?.toDoubleOrNull()
