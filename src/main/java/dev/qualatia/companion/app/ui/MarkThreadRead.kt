/*
 * Marks one sidebar thread read or unread through the model, then reloads the sidebar state while
 * asking the refresh to keep the open thread.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun markThreadRead(
  model: CompanionModel,
  item: CollabSidebarItem,
  read: Boolean,
  activeWorkspaceId: String,
  scope: CoroutineScope,
  sidebarItems: MutableState<List<CollabSidebarItem>>,
  contactGroups: MutableState<List<CollabContactGroup>>,
  spaces: MutableState<List<CollabSpaceSummary>>,
  loading: MutableState<Boolean>,
  activeChatItem: MutableState<CollabSidebarItem?>,
) {
  // Failures are ignored; the sidebar is refreshed either way.
  runCatching {
    // The item's last message seq goes along with the read flag; an item with no lastMessage sends
    // null instead of a seq.
    model.markCollabThreadRead(
      item.threadId,
      item.lastMessage?.seq,
      read,
    )
  }
  refreshCollabSidebar(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, preserveActiveThread = true)
}
