/*
 * Sets a space's tag colour by sending a space.update command with the space id and the hex
 * string. It then reloads the sidebar with forceRefresh true, so the new colour can appear.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Update the tag colour of a space, then force-refresh the sidebar.
 */
internal suspend fun updateSpaceColor(
    model: CompanionModel,
    spaceId: String,
    hex: String,
    workspaceId: String,
    scope: CoroutineScope,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    contactGroups: MutableState<List<CollabContactGroup>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>,
    activeChatItem: MutableState<CollabSidebarItem?>,
) {
    // A failed update is caught and not passed to model.fail, and the refresh below runs either
    // way.
    runCatching {
        model.execCollabCommand(
            "space.update",
            mapOf("spaceId" to spaceId, "tagColor" to hex),
        )
    }
    // This refresh is forced, whereas deleteSpace refreshes with forceRefresh false.
    collaborationScreenRefresh(
        workspaceId = workspaceId,
        scope = scope,
        sidebarItems = sidebarItems,
        contactGroups = contactGroups,
        spaces = spaces,
        loading = loading,
        model = model,
        activeChatItem = activeChatItem,
        forceRefresh = true,
    )
}
