package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Marks the thread up to the seq of the item's last message. When the item has no last message,
 * null is passed instead, and the screen state is reloaded either way.
 */
internal suspend fun markThreadRead(
  model: CompanionModel,
  item: CollabSidebarItem,
  read: Boolean,
  activeWorkspaceId: String,
  scope: CoroutineScope,
  sidebarItemsState: MutableState<List<CollabSidebarItem>>,
  contactGroupsState: MutableState<List<CollabContactGroup>>,
  spacesState: MutableState<List<CollabSpaceSummary>>,
  loadingState: MutableState<Boolean>,
  activeChatItemState: MutableState<CollabSidebarItem?>,
) {
  // A failure is dropped here, so the refresh below still runs.
  runCatching {
    model.markCollabThreadRead(item.threadId, item.lastMessage?.seq, read)
  }
  refreshCollaborationScreen( activeWorkspaceId,
   scope,
   sidebarItemsState,
   contactGroupsState,
   spacesState,
   loadingState,
  model,
   activeChatItemState,
   true, )
}
