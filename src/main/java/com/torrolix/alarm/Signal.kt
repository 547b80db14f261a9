/*
 * Holds one signal entry whose label falls back to its id.
 */
package com.torrolix.alarm

data class Signal(
    val id: String,
    val label: String = id,
    val group: String = "스톰캐스트",
    val hasTimeframes: Boolean = true
)
