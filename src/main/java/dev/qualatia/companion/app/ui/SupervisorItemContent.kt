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

/**
 * Draws the supervisor row and writes any refreshed workspace data back into the shared states it
 * was given.
 */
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
            val supContactGroups = contactGroupsState.value
            // Keyed on the item so the callback keeps its identity across recompositions until the
            // supervisor item changes.
            val onChat: () -> Unit = remember(supervisorItem) {
                { activeChatItemState.value = supervisorItem }
            }
            val onSupervisorToggle: (Boolean) -> Unit = remember(scope, model, supervisorItem, activeWorkspaceId) {
                { enabled ->
                scope.launch {
                    val item = supervisorItem
                    // Resolved identity id is preferred, with targetSpaceId as the fallback when
                    // there is no member or no id.
                    val rid = item.member?.resolvedIdentityId ?: item.targetSpaceId
                    val aid = item.member?.agentProfileId
                    // An agent profile id takes precedence: aid "x7" gives "agent:x7" whatever rid
                    // is; a null or blank aid falls back to rid.
                    val targetKey = if (aid.isNullOrBlank()) rid else "agent:$aid"
                    // With neither id available there is nothing to address, so no flag change is
                    // sent.
                    if (targetKey.isNullOrBlank()) return@launch
                    val ok = model.setSupervisorFlag(targetKey, enabled, activeWorkspaceId)
                    // State is refreshed only when the flag write succeeds; on failure the current
                    // view is kept as is.
                    if (ok) {
                        // The workspace is re-read off the main thread; a null result leaves every
                        // state untouched.
                        withContext(Dispatchers.IO) {
                            readWorkspaceModel(activeWorkspaceId, model)
                        }?.let { refreshed ->
                            val nextItems = normalizeCollaborationView(refreshed.workspaceId, refreshed.spaces, refreshed.collaborationSnapshot).sidebarItems
                            // Sidebar items are set first, and writeCollabModel receives the same
                            // list so both views derive from one snapshot.
                            sidebarItemsState.value = nextItems
                            writeCollabModel(contactGroupsState, spacesState, loadingState, activeChatItemState, refreshed, nextItems)
                        }
                    }
                }
            }
            }
            val onMemberToggle: (String, Boolean) -> Unit = remember(scope, model, activeWorkspaceId) {
                { targetKey, enabled ->
                scope.launch {
                    // Blank keys are ignored rather than sent to the model.
                    if (targetKey.isBlank()) return@launch
                    val ok = model.setSupervisorFlag(targetKey, enabled, activeWorkspaceId)
                    if (ok) {
                        withContext(Dispatchers.IO) {
                            readWorkspaceModel(activeWorkspaceId, model)
                        }?.let { refreshed ->
                            val nextItems = normalizeCollaborationView(refreshed.workspaceId, refreshed.spaces, refreshed.collaborationSnapshot).sidebarItems
                            sidebarItemsState.value = nextItems
                            writeCollabModel(contactGroupsState, spacesState, loadingState, activeChatItemState, refreshed, nextItems)
                        }
                    }
                }
            }
            }
            // The supervisor row cannot be reordered.
            val supOnReorder: (String, String) -> Unit = remember { { _, _ -> } }
            val supOnOpenChat: (String) -> Unit = remember(supervisorItem, scope, model, activeWorkspaceId) {
                { targetKey ->
                val resolvedId =
                    supervisorItem.member?.resolvedIdentityId
                        ?: supervisorItem.targetSpaceId
                scope.launch {
                    openChatForMember(
                        model = model,
                        workspaceId = activeWorkspaceId,
                        targetKey = targetKey,
                        fallbackItem = supervisorItem,
                        resolvedIdentityId = resolvedId,
                        scope = scope,
                        sidebarItemsState = sidebarItemsState,
                        contactGroupsState = contactGroupsState,
                        spacesState = spacesState,
                        loadingState = loadingState,
                        activeChatItemState = activeChatItemState,
                    )
                }
            }
            }
            val supOnOpenSpace: () -> Unit = remember(supervisorItem, scope, model, activeWorkspaceId) {
                {
                    val resolvedId =
                        supervisorItem.member?.resolvedIdentityId
                    // Opening a space needs a real identity id; unlike chat, targetSpaceId is not
                    // used as a fallback, so this does nothing without one.
                    if (resolvedId != null) {
                        scope.launch {
                            openSupervisorSpace(
                                model = model,
                                resolvedIdentityId = resolvedId,
                                workspaceId = activeWorkspaceId,
                                scope = scope,
                                sidebarItemsState = sidebarItemsState,
                                contactGroupsState = contactGroupsState,
                                spacesState = spacesState,
                                loadingState = loadingState,
                                activeChatItemState = activeChatItemState,
                            )
                        }
                    }
                }
            }
            CollabContactRow(
                item = supItem,
                isSupervisor = true,
                contactGroups = supContactGroups,
                onChat = onChat,
                onSupervisorToggle = onSupervisorToggle,
                onMemberToggle = onMemberToggle,
                onReorder = supOnReorder,
                onOpenChat = supOnOpenChat,
                onOpenSpace = supOnOpenSpace,
            )
        }
    }
}
