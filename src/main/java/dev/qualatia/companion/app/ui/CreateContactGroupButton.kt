/*
 * Renders the confirm button of the create-contact-group alert. Clicking it closes the alert,
 * sends a contact.createGroup command with the trimmed name, then refreshes the collaboration
 * screen without blocking. All state is caller-owned MutableState, and the refresh writes into the
 * same sidebar, group, space, loading and active-chat states this button holds.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateContactGroupButton(
    private val activeWorkspaceId: String,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val newContactGroupName: MutableState<String>,
    private val showCreateContactGroupAlert: MutableState<Boolean>,
    private val sidebarItems: MutableState<List<CollabSidebarItem>>,
    private val contactGroups: MutableState<List<CollabContactGroup>>,
    private val spaces: MutableState<List<CollabSpaceSummary>>,
    private val loading: MutableState<Boolean>,
    private val activeChatItem: MutableState<CollabSidebarItem?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        fun onCreateClicked() {
            val value = newContactGroupName.value.trim()
            // The alert closes on every click, even when the name is blank and nothing is sent.
            showCreateContactGroupAlert.value = false
            // A whitespace-only name such as "  " trims to empty and creates nothing, and an empty
            // workspace id also skips the command.
            if (value.isNotEmpty() && activeWorkspaceId.isNotEmpty()) {
                scope.launch {
                    // A failing command is caught and ignored, so the refresh below still runs in
                    // both cases.
                    runCatching<Unit> {
                        model.execCollabCommand(
                            "contact.createGroup",
                            mapOf("workspaceId" to activeWorkspaceId, "name" to value),
                        )
                    }
                    // The refresh starts in the same coroutine only after the command has returned
                    // or failed, so it never runs ahead of the create request.
                    refreshCollaborationScreen(
                        workspaceId = activeWorkspaceId,
                        scope = scope,
                        sidebarItems = sidebarItems,
                        contactGroups = contactGroups,
                        spaces = spaces,
                        loading = loading,
                        model = model,
                        activeChatItem = activeChatItem,
                        blocking = false,
                    )
                }
            }
        }
        TextButton(onClick = ::onCreateClicked) {
            Text("创建")
        }
    }
}
