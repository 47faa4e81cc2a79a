/*
 * Renders the supervisor entry as one contact row inside a titled section card and connects each
 * row action to the model and the shared screen state. Tapping the row makes it the active chat.
 * Marking read, toggling the supervisor flag, moving the entry to a contact group and deleting it
 * all run in the given coroutine scope. A successful flag change refreshes the whole collaboration
 * screen, which can rewrite the sidebar items, contact groups, spaces, loading flag and active
 * chat states passed in.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SupervisorItemContent(
    private val supervisorItem: CollabSidebarItem,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val activeWorkspaceId: String,
    private val contactGroupsState: MutableState<List<CollabContactGroup>>,
    private val activeChatItemState: MutableState<CollabSidebarItem?>,
    private val sidebarItemsState: MutableState<List<CollabSidebarItem>>,
    private val spacesState: MutableState<List<CollabSpaceSummary>>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        CollabSectionCard("主管") {
            val supItem = supervisorItem
            // Reading the state's value during composition subscribes this content to it, so the
            // row is redrawn whenever the groups list is replaced.
            val supContactGroups = contactGroupsState.value
            // Keyed on the item, so the lambda keeps the same identity across recompositions until
            // the item itself changes.
            val onChat: () -> Unit = remember(supervisorItem) {
                { activeChatItemState.value = supervisorItem }
            }
            val onMemberToggle: (String, Boolean) -> Unit = remember(scope, model, activeWorkspaceId) {
                { targetKey, enabled ->
                scope.launch {
                    // A blank key returns before the model is called, so nothing is written and no
                    // refresh follows.
                    if (targetKey.isBlank()) return@launch
                    val ok = model.setSupervisorFlag(targetKey, enabled, activeWorkspaceId)
                    // The screen refreshes only when the model reports success. On false, nothing
                    // further happens.
                    if (ok) {
                        // The refresh uses the same workspace id and every shared state, so the
                        // row is rebuilt from reloaded data instead of being patched locally.
                        refreshCollaborationScreen(activeWorkspaceId, scope, sidebarItemsState, contactGroupsState, spacesState, loadingState, model, activeChatItemState, true)
                    }
                }
            }
            }
            // A member row offers no tag colour, so this is never called.
            val supOnReorder: (String, String) -> Unit = remember { { _, _ -> } }
            // selected is always true here, so this row draws as selected whichever chat is
            // active.
            CollabContactRow(
                item = supItem,
                selected = true,
                contactGroups = supContactGroups,
                onClick = onChat,
                onMarkRead = ThreadReadAction(scope, model, supItem, activeWorkspaceId, sidebarItemsState, contactGroupsState, spacesState, loadingState, activeChatItemState),
                onToggleSupervisor = onMemberToggle,
                onUpdateSpaceTagColor = supOnReorder,
                onMoveToContactGroup = ContactMoveHandler(supItem, scope, model, activeWorkspaceId, sidebarItemsState, contactGroupsState, spacesState, loadingState, activeChatItemState),
                onDelete = { scope.launch { deleteCollabEntry(supItem, model, activeWorkspaceId, scope, sidebarItemsState, contactGroupsState, spacesState, loadingState, activeChatItemState) } },
            )
        }
    }
}
