/*
 * Immutable value pairing a path with its listed entries and a truncated flag.
 */
package dev.qualatia.companion

data class WorkspaceTree(
    val path: String,
    val entries: List<WorkspaceEntry>,
    val truncated: Boolean,
)
