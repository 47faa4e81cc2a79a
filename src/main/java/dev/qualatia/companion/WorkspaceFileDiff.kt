/*
 * Pairs a workspace file's path and status with its diff text and added/removed line counts.
 */
package dev.qualatia.companion

data class WorkspaceFileDiff(
    val path: String,
    val status: String,
    val diff: String,
    val addedLines: Int = 0,
    val removedLines: Int = 0,
)
