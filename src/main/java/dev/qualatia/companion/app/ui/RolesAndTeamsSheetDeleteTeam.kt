package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Deletes a team via the desktop bridge, then reloads roles and teams. */
internal class RolesAndTeamsSheetDeleteTeam(
    private val onMutated: () -> Unit,
    private val model: CompanionModel,
    private val team: CollabTeam,
    private val workspaceId: String,
    private val scope: CoroutineScope,
    private val roles: MutableState<List<SubagentRoleItem>>,
    private val teams: MutableState<List<CollabTeam>>,
) {
    suspend operator fun invoke() {
        try {
            // The bridge identifies the team by its id only.
            model.execCollabCommand("team.delete", mapOf("teamId" to team.id))
        } catch (ignored: Throwable) {
            // best-effort; failures are ignored and the lists are reloaded anyway
        }
        // The reload runs whether or not the delete succeeded, so the lists reflect the bridge's
        // state.
        loadRolesAndTeams(workspaceId, scope, model, roles, teams)
        // Called only after the reload finishes.
        onMutated()
    }
}
