/*
 * Deletes one subagent role through the model's collab command, then reloads the role and team
 * lists and tells the caller that something changed.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteRole(
  onMutated: () -> Unit,
  model: CompanionModel,
  item: SubagentRoleItem,
  workspaceId: String,
  scope: CoroutineScope,
  roles: MutableState<List<SubagentRoleItem>>,
  teams: MutableState<List<CollabTeam>>,
) {
  // runCatching swallows any failure from the command, so the refresh and the callback below still
  // run when the delete fails.
  runCatching { model.execCollabCommand("role.delete", mapOf("roleId" to item.id)) }
  loadRolesAndTeams(workspaceId, scope, model, roles, teams)
  // Runs only after the reload call has returned.
  onMutated()
}
