/*
 * Renders the direct contacts as composable rows and wires each row's actions to collab commands
 * sent through the model. The class is itself a composable function, and invoke draws one row per
 * item. Each action launches a coroutine on the given scope, runs its command, then calls
 * refreshCollabSidebar with the shared mutable states. That refresh lets the sidebar items,
 * contact groups, spaces, loading flag and active chat update together.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Rows for the direct contacts, separated by dividers. */
internal class CollabContactsContent(
  private val directItems: List<CollabSidebarItem>,
  private val colors: CompanionColors,
  private val scope: CoroutineScope,
  private val model: CompanionModel,
  private val activeWorkspaceId: String,
  private val contactGroups: MutableState<List<CollabContactGroup>>,
  private val activeChatItem: MutableState<CollabSidebarItem?>,
  private val sidebarItems: MutableState<List<CollabSidebarItem>>,
  private val spaces: MutableState<List<CollabSpaceSummary>>,
  private val loading: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
        // A divider goes only before rows after the first, so three items give two dividers.
        directItems.forEachIndexed { index, item ->
          if (index > 0) { HorizontalDivider(color = colors.stroke, thickness = 0.5.dp) }
          // The callbacks are remembered with the values they capture as keys, so each lambda is
          // rebuilt only when one of those keys changes.
          CollabContactRow(
            item = item,
            selected = false,
            contactGroups = contactGroups.value,
            onClick = remember(item) { { activeChatItem.value = item } },
            onMarkRead = remember(scope, model, item, activeWorkspaceId) {
              { value -> scope.launch { markThreadRead(model, item, value, activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, activeChatItem) } }
            },
            onToggleSupervisor = remember(scope, model, activeWorkspaceId) {
              { memberId, isSupervisor ->
                scope.launch {
                  // runCatching drops any error from the update without reporting it.
                  runCatching { model.execCollabCommand("member.update", mapOf("memberId" to memberId, "isSupervisor" to isSupervisor)) }
                  // The refresh runs whether or not the update succeeded, and it keeps the active
                  // thread open.
                  refreshCollabSidebar(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, preserveActiveThread = true)
                }
              }
            },
            onUpdateSpaceTagColor = remember { { _, _ -> } },
            onMoveToContactGroup = remember { { _ -> } },
            onDelete = remember(item, scope, model, activeWorkspaceId) { remove@{
              // Only members with a resolved identity can be deleted
              val memberId = item.member?.resolvedIdentityId ?: return@remove
              scope.launch {
                // Failures other than CancellationException go to model.fail.
                runCatching { model.execCollabCommand("member.delete", mapOf("memberId" to memberId)) }.onFailure { if (it !is CancellationException) model.fail(it) }
                // The refresh runs even after a failed delete, and it passes false, so the active
                // thread is not kept.
                refreshCollabSidebar(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, preserveActiveThread = false)
              }
            } },
          )
        }
  }
}
