package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the collaboration sidebar (threads, contact groups and group spaces) of the workspace in
 * [scope] and returns at once. With [blocking] the list shows its loading state while the reload
 * runs. A failed reload keeps the lists as they were. An open chat whose thread is gone is closed,
 * and the dock's Team badge gets the new unread total.
 */
internal fun refreshCollaborationScreen(
    workspaceId: String,
    scope: CoroutineScope,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    contactGroups: MutableState<List<CollabContactGroup>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>,
    model: CompanionModel,
    activeChatItem: MutableState<CollabSidebarItem?>,
    blocking: Boolean,
) {
    scope.launch {
        if (blocking) loading.value = true
        runCatching { model.fetchCollabOverview(workspaceId) }.onSuccess { (items, groups, groupSpaces) ->
            sidebarItems.value = items
            contactGroups.value = groups
            spaces.value = groupSpaces
            val active = activeChatItem.value
            if (active != null && items.none { it.threadId == active.threadId }) activeChatItem.value = null
            model.updateCollabUnreadCount(items.sumOf { it.unreadCount })
        }
        loading.value = false
    }
}

/** The sidebar reload after a member or read-state change; see [refreshCollaborationScreen]. */
internal fun refreshCollabSidebar(
    workspaceId: String,
    scope: CoroutineScope,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    contactGroups: MutableState<List<CollabContactGroup>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>,
    model: CompanionModel,
    activeChatItem: MutableState<CollabSidebarItem?>,
    preserveActiveThread: Boolean,
) = refreshCollaborationScreen(workspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, preserveActiveThread)

/** The sidebar reload after a space change; see [refreshCollaborationScreen]. */
internal fun collaborationScreenRefresh(
    workspaceId: String,
    scope: CoroutineScope,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    contactGroups: MutableState<List<CollabContactGroup>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>,
    model: CompanionModel,
    activeChatItem: MutableState<CollabSidebarItem?>,
    forceRefresh: Boolean,
) = refreshCollaborationScreen(workspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, forceRefresh)

/** The sidebar reload of the row handlers; see [refreshCollaborationScreen]. */
internal fun refresh(
    workspaceId: String,
    scope: CoroutineScope,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    contactGroups: MutableState<List<CollabContactGroup>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>,
    model: CompanionModel,
    activeChatItem: MutableState<CollabSidebarItem?>,
    blocking: Boolean,
) = refreshCollaborationScreen(workspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, blocking)

/** Runs the detail sheet's load ([loadCollaborationDetailAll]) in [scope] and returns at once. */
internal fun collaborationDetailSheetLoadAll(
    scope: CoroutineScope,
    model: CompanionModel,
    workspaceId: String,
    spaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    leadMemberId: MutableState<String>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    scope.launch {
        loadCollaborationDetailAll(model, workspaceId, spaceId, item, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems)
    }
}
