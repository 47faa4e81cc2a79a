/*
 * Fetches a workspace's subagent roles and collab teams through the model and publishes them into
 * two Compose states; the second overload takes the workspace id first and delegates to the first.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

// A failed fetch leaves both states unchanged.
internal suspend fun loadRolesAndTeams(
    model: CompanionModel,
    workspaceId: String,
    rolesState: MutableState<List<SubagentRoleItem>>,
    teamsState: MutableState<List<CollabTeam>>,
) {
    // runCatching would otherwise swallow coroutine cancellation, so a CancellationException is
    // rethrown to let cancellation propagate; any other failure is dropped silently.
    runCatching { model.fetchRolesAndTeams(workspaceId) }.onFailure { if (it is CancellationException) throw it }.onSuccess { (r, t) ->
        rolesState.value = r
        // Both states are written only after the whole fetch succeeds, so the two lists come from
        // the same fetch.
        teamsState.value = t
    }
}

/** The reload of the roles and teams sheet after a change (see [loadRolesAndTeams]). */
internal suspend fun loadRolesAndTeams(
    workspaceId: String,
    scope: CoroutineScope,
    model: CompanionModel,
    rolesState: MutableState<List<SubagentRoleItem>>,
    teamsState: MutableState<List<CollabTeam>>,
) = loadRolesAndTeams(model, workspaceId, rolesState, teamsState)
