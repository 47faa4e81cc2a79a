/*
 * Sends a space.update command that sets one space's tag color, then reloads the collaboration
 * screen from the model. The reload uses the caller's scope and state holders.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun updateSpaceTagColor(
  model: CompanionModel,
  spaceId: String,
  hex: String,
  activeWorkspaceId: String,
  scope: CoroutineScope,
  sidebarItemsState: MutableState<List<CollabSidebarItem>>,
  contactGroupsState: MutableState<List<CollabContactGroup>>,
  spacesState: MutableState<List<CollabSpaceSummary>>,
  loadingState: MutableState<Boolean>,
  activeChatItemState: MutableState<CollabSidebarItem?>,
) {
  // runCatching catches any exception thrown by execCollabCommand and its Result is discarded, so
  // this function never reports a failed update to its caller.
  runCatching {
    model.execCollabCommand(
       "space.update",
       mapOf(
            "spaceId" to spaceId,
            "tagColor" to hex,
        ),
    )
  }
  // Refresh whether or not the update succeeded.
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
