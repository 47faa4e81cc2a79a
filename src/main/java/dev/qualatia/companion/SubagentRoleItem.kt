/*
 * Role entry identified by id and name; team, summary and agent fields default to empty, and
 * isBuiltin defaults to false.
 */
package dev.qualatia.companion

data class SubagentRoleItem(
    val id: String,
    val name: String,
    val teamId: String = "",
    val teamName: String = "",
    val summary: String = "",
    val agentId: String = "",
    val isBuiltin: Boolean = false
)
