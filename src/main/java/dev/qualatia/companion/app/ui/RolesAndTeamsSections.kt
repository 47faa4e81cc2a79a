/*
 * Lists a workspace's role templates and teams as rows that share one layout, and creates teams.
 * Both sections read list states that the caller owns and draw whatever those states hold. A
 * delete tap launches a coroutine on the given scope and passes the item, the workspace, the scope
 * and both lists to deleteRole or RolesAndTeamsSheetDeleteTeam. Creating a team sends team.create
 * through the model, then calls loadRolesAndTeams with the same lists, and only after that calls
 * onMutated.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The role templates of the workspace; a configured (not built-in) role can be deleted. */
@Composable
internal fun ExistingRolesSection(
    colors: CompanionColors,
    roles: MutableState<List<SubagentRoleItem>>,
    scope: CoroutineScope,
    model: CompanionModel,
    workspaceId: String,
    onMutated: () -> Unit,
    teams: MutableState<List<CollabTeam>>,
) {
    // With no roles only the placeholder is drawn, and the early return skips the Column, so no
    // divider or row is built.
    if (roles.value.isEmpty()) {
        Text("暂无角色", Modifier.padding(14.dp), color = colors.textSecondary, fontSize = 13.sp)
        return
    }
    Column {
        roles.value.forEachIndexed { index, role ->
            if (index > 0) HorizontalDivider(thickness = 0.5.dp, color = colors.stroke)
            // The subtitle keeps only the non-blank parts: teamName "" with summary "Reviews code"
            // gives "Reviews code", and two blanks give "", which RoleOrTeamRow then leaves out. A
            // built-in role gets a null onDelete, which removes its delete button.
            RoleOrTeamRow(
                title = "${roleEmoji(role.id)} ${role.name}",
                subtitle = listOf(role.teamName, role.summary).filter { it.isNotBlank() }.joinToString(" · "),
                colors = colors,
                onDelete = if (role.isBuiltin) null else ({ scope.launch { deleteRole(onMutated, model, role, workspaceId, scope, roles, teams) } }),
            )
        }
    }
}

/** The teams of the workspace, each with a delete button. */
@Composable
internal fun ExistingTeamsSection(
    colors: CompanionColors,
    teams: MutableState<List<CollabTeam>>,
    scope: CoroutineScope,
    model: CompanionModel,
    workspaceId: String,
    onMutated: () -> Unit,
    roles: MutableState<List<SubagentRoleItem>>,
) {
    if (teams.value.isEmpty()) {
        Text("暂无团队", Modifier.padding(14.dp), color = colors.textSecondary, fontSize = 13.sp)
        return
    }
    Column {
        teams.value.forEachIndexed { index, team ->
            if (index > 0) HorizontalDivider(thickness = 0.5.dp, color = colors.stroke)
            // Every team gets a delete button, and a null summary becomes "", so no subtitle line
            // is drawn. Inside the launched coroutine the handler builds the delete command and
            // runs it at once with the trailing ().
            RoleOrTeamRow(
                title = team.name,
                subtitle = team.summary.orEmpty(),
                colors = colors,
                onDelete = { scope.launch { RolesAndTeamsSheetDeleteTeam(onMutated, model, team, workspaceId, scope, roles, teams)() } },
            )
        }
    }
}

/**
 * The text column takes all the width left beside the optional 28dp delete button, which keeps the
 * button at the end. The subtitle is capped at two lines and then ends in an ellipsis.
 */
@Composable
private fun RoleOrTeamRow(title: String, subtitle: String, colors: CompanionColors, onDelete: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = colors.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        if (onDelete != null) IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) { DeleteRoleIcon(colors) }
    }
}

/** Creates a team from the team form (team.create), then reloads roles and teams. */
internal class RolesAndTeamsSheetCreateTeam(
    private val onMutated: () -> Unit,
    private val model: CompanionModel,
    private val workspaceId: String,
    private val name: String,
    private val description: String,
    private val memberIds: List<String>,
    private val scope: CoroutineScope,
    private val roles: MutableState<List<SubagentRoleItem>>,
    private val teams: MutableState<List<CollabTeam>>,
) {
    /**
     * This suspends, so callers must invoke it from a coroutine, such as one launched on scope.
     */
    suspend operator fun invoke() {
        // A failed create is ignored, as for roles; the lists reload either way.
        runCatching {
            // An empty description is sent as null, but a description of only spaces is still sent
            // as typed.
            model.execCollabCommand(
                "team.create",
                mapOf("workspaceId" to workspaceId, "name" to name, "description" to description.ifEmpty { null }, "memberIds" to memberIds),
            )
        }
        // onMutated is called only after loadRolesAndTeams returns.
        loadRolesAndTeams(workspaceId, scope, model, roles, teams)
        onMutated()
    }
}
