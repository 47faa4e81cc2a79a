/*
 * Holds a workspace file's path, size, binary and truncation flags, and optional content.
 */
package dev.qualatia.companion

data class WorkspaceFile(
    val path: String,
    val size: Int,
    val binary: Boolean,
    val truncated: Boolean,
    val content: String?,
)
