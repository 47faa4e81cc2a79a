/*
 * Holds one session setting: key, label, current value and selectable choices, with unset fields
 * defaulting to empty.
 */
package dev.qualatia.companion

data class SessionConfigOption(
    val key: String,
    val label: String,
    val category: String = "",
    val value: String = "",
    val choices: List<SessionConfigChoice> = emptyList()
)
