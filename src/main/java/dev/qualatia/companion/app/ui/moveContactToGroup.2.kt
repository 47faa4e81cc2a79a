package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Moves one sidebar entry into targetGroupId within activeWorkspaceId. entryId is sent as given,
 * not taken from item.
 */
internal suspend fun moveContactToGroup(
  model: CompanionModel,
  activeWorkspaceId: String,
  targetGroupId: String,
  item: CollabSidebarItem,
  entryId: String,
  scope: CoroutineScope,
  sidebarItemsState: MutableState<List<CollabSidebarItem>>,
  contactGroupsState: MutableState<List<CollabContactGroup>>,
  spacesState: MutableState<List<CollabSpaceSummary>>,
  loadingState: MutableState<Boolean>,
  activeChatItemState: MutableState<CollabSidebarItem?>,
) {
  // entryType comes from item.isGroup: a group item is sent as "space", anything else as "member".
  // Errors are ignored before the refresh.
  runCatching {
    model.execCollabCommand(
       "contact.moveToGroup",
       mapOf(
            "workspaceId" to activeWorkspaceId,
            "groupId" to targetGroupId,
            "entryType" to (if (item.isGroup) "space" else "member"),
            "entryId" to entryId,
        ),
    )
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
