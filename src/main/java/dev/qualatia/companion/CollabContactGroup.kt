/*
 * Contact group record; workspace id defaults to empty and sort order to zero.
 */
package dev.qualatia.companion

data class CollabContactGroup(
    val groupId: String,
    val workspaceId: String = "",
    val name: String,
    val sortOrder: Int = 0,
)
