/*
 * Moves a sidebar entry, either a space or a member, into a contact group of the active workspace,
 * then reloads the sidebar state while keeping the open thread.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun moveContactToGroup(
  model: CompanionModel,
  activeWorkspaceId: String,
  groupId: String?,
  item: CollabSidebarItem,
  entryId: String,
  scope: CoroutineScope,
  sidebarItems: MutableState<List<CollabSidebarItem>>,
  contactGroups: MutableState<List<CollabContactGroup>>,
  spaces: MutableState<List<CollabSpaceSummary>>,
  loading: MutableState<Boolean>,
  activeChatItem: MutableState<CollabSidebarItem?>,
) {
  // Failures are ignored; the sidebar is refreshed either way.
  runCatching {
    // A null groupId is sent as a null map value; entryType is "space" when item.isGroup is true
    // and "member" otherwise, so the same entryId is read as a different kind of entry depending
    // on that flag.
    model.execCollabCommand(
      "contact.moveToGroup",
      mapOf(
        "workspaceId" to activeWorkspaceId,
        "groupId" to groupId,
        "entryType" to if (item.isGroup) "space" else "member",
        "entryId" to entryId,
      ),
    )
  }
  refreshCollabSidebar(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, preserveActiveThread = true)
}
