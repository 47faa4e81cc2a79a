package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Delete an entire space, then refresh the sidebar without forcing.
 */
internal suspend fun deleteSpace(
    model: CompanionModel,
    item: CollabSidebarItem,
    workspaceId: String,
    scope: CoroutineScope,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    contactGroups: MutableState<List<CollabContactGroup>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>,
    activeChatItem: MutableState<CollabSidebarItem?>,
) {
    // A failed delete is caught and reported, so the sidebar is still refreshed even if the space
    // was not removed.
    runCatching {
        model.execCollabCommand(
            "space.delete",
            mapOf("spaceId" to item.targetSpaceId),
        )
    }.onFailure { if (it !is CancellationException) model.fail(it) }
    // Unlike updateSpaceColor and markThreadRead, this refresh passes forceRefresh = false.
    collaborationScreenRefresh(
        workspaceId = workspaceId,
        scope = scope,
        sidebarItems = sidebarItems,
        contactGroups = contactGroups,
        spaces = spaces,
        loading = loading,
        model = model,
        activeChatItem = activeChatItem,
        forceRefresh = false,
    )
}
