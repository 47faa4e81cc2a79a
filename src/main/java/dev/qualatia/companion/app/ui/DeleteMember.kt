/*
 * Deletes one member through the model's collab command channel, then reloads the sidebar, contact
 * groups and spaces held in the caller's Compose state.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteMember(
  model: CompanionModel,
  memberId: String,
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
    // The request is only the command name and the memberId, and the result is never read.
    model.execCollabCommand("member.delete", mapOf("memberId" to memberId))
  }
  // Unlike the other sidebar actions, this passes preserveActiveThread = false, so the refresh is
  // not asked to keep the open thread.
  refreshCollabSidebar(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, preserveActiveThread = false)
}
