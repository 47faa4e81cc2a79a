/*
 * Renders the team-creation form over three caller-owned state holders (name, description and
 * selected member ids), with one toggle row per direct assistant. Pressing the button calls
 * saveTeam, which takes trimmed copies of the form values and clears the form. It then launches
 * RolesAndTeamsSheetCreateTeam in the supplied scope, handing on the shared roles and teams states
 * and the onMutated callback.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Team-creation form of the Roles & Teams sheet: name and description fields,
 * a member picker over the direct assistants, and the create button.
 */
internal class RolesAndTeamsSheetColumnContent(
    private val onMutated: () -> Unit,
    private val teamName: MutableState<String>,
    private val teamDesc: MutableState<String>,
    private val selectedMemberIds: MutableState<Set<String>>,
    private val directAssistants: List<CollabSidebarItem>,
    private val colors: CompanionColors,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val workspaceId: String,
    private val roles: MutableState<List<SubagentRoleItem>>,
    private val teams: MutableState<List<CollabTeam>>,
) {
    /**
     * Reading the three state values here makes the form recompose whenever a field or the
     * selection changes.
     */
    @Composable
    internal operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = teamName.value,
                onValueChange = { teamName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Team name") },
                singleLine = true,
            )
            OutlinedTextField(
                value = teamDesc.value,
                onValueChange = { teamDesc.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Description (optional)") },
                singleLine = true,
            )
            directAssistants.forEach { assistant ->
                val memberId = assistant.member?.resolvedIdentityId ?: return@forEach
                // This value is captured at composition, so the click lambda and the icon both act
                // on the state as it was when the row was drawn.
                val selected = selectedMemberIds.value.contains(memberId)
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // A new set is assigned instead of being changed in place, so
                                // Compose sees the update and recomposes; for example, {a} plus b
                                // gives {a, b}, and clicking a again gives {b}.
                                selectedMemberIds.value =
                                    if (selected) {
                                        selectedMemberIds.value - memberId
                                    } else {
                                        selectedMemberIds.value + memberId
                                    }
                            }
                            .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A check icon marks a selected assistant and a plus icon an unselected one;
                    // only the icon and its tint change with the selection.
                    Icon(
                        if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.Add,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (selected) Color(0xFF2563EB) else colors.textSecondary,
                    )
                    Text(assistant.displayName, color = colors.textPrimary, fontSize = 13.sp)
                }
            }
            Button(
                onClick = {
                    saveTeam(
                        scope,
                        teamName,
                        teamDesc,
                        selectedMemberIds,
                        onMutated,
                        model,
                        workspaceId,
                        roles,
                        teams,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = teamName.value.trim().isNotEmpty(),
            ) {
                Icon(Icons.Outlined.Add, contentDescription = null)
                Text("Create team")
            }
        }
    }

    private fun saveTeam(
        scope: CoroutineScope,
        teamName: MutableState<String>,
        teamDesc: MutableState<String>,
        selectedMemberIds: MutableState<Set<String>>,
        onMutated: () -> Unit,
        model: CompanionModel,
        workspaceId: String,
        roles: MutableState<List<SubagentRoleItem>>,
        teams: MutableState<List<CollabTeam>>,
    ) {
        // The empty check repeats the button's enabled rule, so saveTeam does nothing if it is
        // reached with a blank name.
        val name = teamName.value.trim()
        if (name.isEmpty()) return
        val desc = teamDesc.value.trim()
        // The member ids are copied to a list before the state is cleared, so the launched
        // coroutine keeps the chosen ids after the reset below.
        val memberIds = selectedMemberIds.value.toList()
        // The form is cleared right away, before the team is created, and it stays empty even if
        // creation later fails.
        teamName.value = ""
        teamDesc.value = ""
        selectedMemberIds.value = emptySet()
        scope.launch {
            // Creation runs asynchronously in the caller's scope; the roles and teams lists only
            // change once that call finishes.
            RolesAndTeamsSheetCreateTeam(onMutated, model, workspaceId, name, desc, memberIds, scope, roles, teams)()
        }
    }
}
