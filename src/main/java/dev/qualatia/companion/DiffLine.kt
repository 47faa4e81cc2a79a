/*
 * One diff line: its kind, text and nullable old and new line numbers.
 */
package dev.qualatia.companion

data class DiffLine(
    val id: Int,
    val kind: Kind,
    val text: String,
    val oldNumber: Int?,
    val newNumber: Int?,
) {
    enum class Kind {
        Context,
        Added,
        Removed,
    }
}
