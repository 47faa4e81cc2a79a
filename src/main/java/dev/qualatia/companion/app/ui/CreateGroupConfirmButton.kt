/*
 * Renders the confirm button of the create-group alert: a click closes the alert and, given a
 * non-blank name and a non-empty workspace id, launches a coroutine that asks the model to create
 * a space and then reloads the collaboration screen state.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateGroupConfirmButton(
    private val activeWorkspaceId: String,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val newGroupName: MutableState<String>,
    private val showCreateGroupAlert: MutableState<Boolean>,
    private val sidebarItems: MutableState<List<CollabSidebarItem>>,
    private val contactGroups: MutableState<List<CollabContactGroup>>,
    private val spaces: MutableState<List<CollabSpaceSummary>>,
    private val loading: MutableState<Boolean>,
    private val activeChatItem: MutableState<CollabSidebarItem?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = {
            val name = newGroupName.value.trim()
            showCreateGroupAlert.value = false
            if (name.isNotEmpty() && activeWorkspaceId.isNotEmpty()) {
                scope.launch {
                    // A failed create call is caught here, so the refresh below still runs.
                    runCatching {
                        model.execCollabCommand("space.create", mapOf("workspaceId" to activeWorkspaceId, "name" to name))
                    }
                    // Runs only after the create call has returned or failed, because both run in
                    // sequence within the same launched coroutine.
                    refreshCollaborationScreen(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, false)
                }
            }
        }) { createGroupLabel() }
    }
}
