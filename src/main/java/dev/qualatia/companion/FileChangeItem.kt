package dev.qualatia.companion

/**
 * A changed file's [path] and its line-change counts ([additions] / [deletions]); [hunks]
 * optionally carries the raw unified-diff text for it.
 */
data class FileChangeItem(
    val path: String,
    val additions: Int,
    val deletions: Int,
    val hunks: String? = null,
) {
    /** A stable identity for list diffing / navigation routing — the path is unique. */
    val id: String get() = path

    /** The file name shown leading each row — the path tail, so deep paths stay scannable. */
    val name: String get() = path.substringAfterLast('/').ifBlank { path }
}
