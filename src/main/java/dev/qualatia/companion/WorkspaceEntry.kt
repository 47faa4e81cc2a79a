/*
 * Describes one workspace listing item: name, path and whether it's a directory.
 */
package dev.qualatia.companion

data class WorkspaceEntry(
    val name: String,
    val path: String,
    val directory: Boolean,
)
