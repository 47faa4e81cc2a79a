/*
 * One menu entry: a label, a danger flag defaulting to false, and a click callback.
 */
package dev.qualatia.companion.app.ui

data class ActionMenuItem(
    val label: String,
    val danger: Boolean = false,
    val onClick: () -> Unit
)
