/*
 * Renders a vertical column of collaboration sidebar entries, one CollabContactRow per entry, with
 * thin dividers between rows. For each entry it builds remembered callback objects that all share
 * the same mutable sidebar, contact-group, space, loading and active-chat state, so any action can
 * change the selection or reload the screen. The delete callback runs on the given scope, sends a
 * member or space delete command, reports failures other than cancellation to the model, and then
 * refreshes the screen even when the command threw.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CollaborationScreenGroupColumn(groupEntries: List<CollabSidebarItem>, colors: CompanionColors, scope: CoroutineScope, model: CompanionModel, activeWorkspaceId: String, contactGroups: MutableState<List<CollabContactGroup>>, activeChatItem: MutableState<CollabSidebarItem?>, sidebarItems: MutableState<List<CollabSidebarItem>>, spaces: MutableState<List<CollabSpaceSummary>>, loading: MutableState<Boolean>) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, content = { groupEntries.forEachIndexed({ iGroup, group ->
        if (iGroup > 0) { HorizontalDivider(thickness = 0.5.dp, color = colors.stroke) }
        // Reading the state value during composition makes this column recompose whenever the
        // contact groups change.
        val groupList = contactGroups.value
        // Each callback object is kept across recompositions and rebuilt only when one of its
        // listed keys changes.
        val onSelect = remember(group) {
            SelectChatItemAction(group, activeChatItem)
        }
        val onOpenMenu = remember(scope, model, group, activeWorkspaceId) {
            ThreadReadAction(scope, model, group, activeWorkspaceId, sidebarItems, contactGroups, spaces, loading, activeChatItem)
        }
        val onDismissMenu = remember(scope, model, activeWorkspaceId) {
            SupervisorToggleHandler(scope, model, activeWorkspaceId, sidebarItems, contactGroups, spaces, loading, activeChatItem)
        }
        val onMarkRead = remember(scope, model, activeWorkspaceId) {
            SpaceTagColorHandler(scope, model, activeWorkspaceId, sidebarItems, contactGroups, spaces, loading, activeChatItem)
        }
        val onRename = remember(group, scope, model, activeWorkspaceId) {
            ContactMoveHandler(group, scope, model, activeWorkspaceId, sidebarItems, contactGroups, spaces, loading, activeChatItem)
        }
        // Deletes the member or space behind this entry, then reloads the sidebar.
        val onDelete: () -> Unit = remember(scope, group, model, activeWorkspaceId) {
            ({
                scope.launch {
                    try {
                        if (!group.isGroup) {
                            // A non-group entry without a resolved identity id leaves the
                            // coroutine here, which skips both the command and the refresh.
                            val memberId = group.member?.resolvedIdentityId ?: return@launch
                            model.execCollabCommand("member.delete", mapOf("memberId" to memberId))
                        } else {
                            model.execCollabCommand("space.delete", mapOf("spaceId" to group.targetSpaceId))
                        }
                    } catch (error: Throwable) {
                        // A caught cancellation is not reported, and execution still goes on to
                        // the refresh call.
                        if (error !is CancellationException) model.fail(error)
                    }
                    refreshCollaborationScreen(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, false)
                }
            })
        }
        CollabContactRow(group, false, groupList, onSelect, onOpenMenu, onDismissMenu, onMarkRead, onRename, onDelete)
    }) })
}
