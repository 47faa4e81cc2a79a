/*
 * Sends a read or unread mark for one thread, along with the sequence number of its last message,
 * then reloads the collaboration sidebar with forceRefresh set. Every state holder passed in goes
 * unchanged to collaborationScreenRefresh.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Mark this thread read or unread and force-refresh the sidebar.
 */
internal suspend fun collabMarkThreadRead(
    model: CompanionModel,
    item: CollabSidebarItem,
    read: Boolean,
    workspaceId: String,
    scope: CoroutineScope,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    contactGroups: MutableState<List<CollabContactGroup>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>,
    activeChatItem: MutableState<CollabSidebarItem?>,
) {
    // Any exception is caught and dropped without reaching model.fail, unlike in deleteSpace, so
    // the refresh below always runs.
    runCatching {
        // seq is null when the item has no last message, and that null is passed through as it is.
        model.markCollabThreadRead(item.threadId, item.lastMessage?.seq, read)
    }
    // Refresh whether or not the call succeeded.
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
