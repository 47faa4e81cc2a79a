/*
 * Sets or clears one member's supervisor flag through a member.update command, then reloads the
 * sidebar state while keeping the open thread.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun updateMemberSupervisor(
  model: CompanionModel,
  memberId: String,
  nextSupervisor: Boolean,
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
    // Only isSupervisor is sent with the memberId, and nextSupervisor is the target value rather
    // than a toggle, so passing true for a member who is already a supervisor sends true again.
    model.execCollabCommand(
      "member.update",
      mapOf("memberId" to memberId, "isSupervisor" to nextSupervisor),
    )
  }
  refreshCollabSidebar(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, preserveActiveThread = true)
}
