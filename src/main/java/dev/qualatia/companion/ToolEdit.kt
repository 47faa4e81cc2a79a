/*
 * Immutable record of a path plus old and new text, with value-based equality and copy.
 */
package dev.qualatia.companion

data class ToolEdit(
    val path: String,
    val oldText: String,
    val newText: String
)
