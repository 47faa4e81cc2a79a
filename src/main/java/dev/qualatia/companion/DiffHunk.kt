/*
 * Groups a header string and its ordered diff lines under an integer id.
 */
package dev.qualatia.companion

data class DiffHunk(
    val id: Int,
    val header: String,
    val lines: List<DiffLine>,
)
