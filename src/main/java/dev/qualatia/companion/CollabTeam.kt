/*
 * Names a team by id and name, with an optional summary text.
 */
package dev.qualatia.companion

data class CollabTeam(
    val id: String,
    val name: String,
    val summary: String? = null,
)
