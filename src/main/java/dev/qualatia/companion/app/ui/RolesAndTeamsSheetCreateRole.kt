/*
 * Sends a role.create command for the workspace, then reloads roles and teams into the shared
 * states and notifies the caller, whether or not the create succeeded.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun rolesAndTeamsSheetCreateRole(
    onMutated: () -> Unit,
    model: CompanionModel,
    workspaceId: String,
    rn: String,
    rd: String,
    rp: String,
    scope: CoroutineScope,
    roles: MutableState<List<SubagentRoleItem>>,
    teams: MutableState<List<CollabTeam>>,
) {
    // A failure from the command is caught and dropped, so the reload and callback below still
    // run.
    runCatching {
        model.execCollabCommand(
            operation = "role.create",
            input =
                mapOf(
                    "workspaceId" to workspaceId,
                    "name" to rn,
                    "description" to rd.ifEmpty { null },
                    "systemPrompt" to rp,
                ),
        )
    }
    loadRolesAndTeams(workspaceId, scope, model, roles, teams)
    onMutated()
}
