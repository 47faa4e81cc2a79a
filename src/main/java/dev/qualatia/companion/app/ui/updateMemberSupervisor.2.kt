package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Sets or clears memberId's supervisor flag through the "member.update" command, then reloads the
 * screen state.
 */
internal suspend fun updateMemberSupervisor(
  model: CompanionModel,
  memberId: String,
  nextSup: Boolean,
  activeWorkspaceId: String,
  scope: CoroutineScope,
  sidebarItemsState: MutableState<List<CollabSidebarItem>>,
  contactGroupsState: MutableState<List<CollabContactGroup>>,
  spacesState: MutableState<List<CollabSpaceSummary>>,
  loadingState: MutableState<Boolean>,
  activeChatItemState: MutableState<CollabSidebarItem?>,
) {
  // Errors are swallowed, so the caller gets no failure signal. The reload shows whatever state
  // the model returns afterwards.
  runCatching {
    model.execCollabCommand(
       "member.update",
       mapOf(
            "memberId" to memberId,
            "isSupervisor" to nextSup,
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
