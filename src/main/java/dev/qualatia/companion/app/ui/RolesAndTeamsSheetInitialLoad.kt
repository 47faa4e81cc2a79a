/*
 * Fills the roles and teams states for a workspace on first load by delegating to
 * loadRolesAndTeams.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun rolesAndTeamsSheetInitialLoad(
    workspaceId: String,
    scope: CoroutineScope,
    model: CompanionModel,
    roles: MutableState<List<SubagentRoleItem>>,
    teams: MutableState<List<CollabTeam>>,
) {
    // Arguments are passed in loadRolesAndTeams' order, which differs from this function's
    // parameters.
    loadRolesAndTeams(workspaceId, scope, model, roles, teams)
}
