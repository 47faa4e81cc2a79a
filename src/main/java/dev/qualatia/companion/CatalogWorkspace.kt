/*
 * Value record for a workspace, tied to its project by projectId.
 */
package dev.qualatia.companion

data class CatalogWorkspace(
    val id: String,
    val projectId: String,
    val name: String,
    val branch: String = "",
)
