/*
 * Renders each ungrouped sidebar item as a contact row and wires the row's select, flag, tag colour,
 * move and delete gestures to suspend helpers. Each action launches on the given scope and passes
 * the shared sidebar, group, space, loading and active-chat states so the helper can refresh them.
 * Selecting a row only writes activeChatItem and sends no command.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UngroupedContacts(
    ungrouped: List<CollabSidebarItem>,
    colors: CompanionColors,
    scope: CoroutineScope,
    model: CompanionModel,
    activeWorkspaceId: String,
    contactGroups: MutableState<List<CollabContactGroup>>,
    activeChatItem: MutableState<CollabSidebarItem?>,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>
) {
    // Index 0 gets no divider, so n items produce n - 1 separators.
    ungrouped.forEachIndexed { i, item ->
        if (i > 0) HorizontalDivider(color = colors.stroke, thickness = 0.5.dp)
        val onItemSelect: () -> Unit = remember(item) { { activeChatItem.value = item } }
        // The lambda is rebuilt when the item, scope, model or workspace changes, and the row
        // supplies the enabled value on each call.
        val onSetFlagAction: (Boolean) -> Unit = remember(scope, model, item, activeWorkspaceId) {
            { enabled: Boolean ->
                scope.launch {
                    collabMarkThreadRead(model, item, enabled, activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, activeChatItem)
                }
            }
        }
        // This lambda is not keyed on item because the row passes the member id with each call.
        val onSetMemberFlagAction: (String, Boolean) -> Unit = remember(scope, model, activeWorkspaceId) {
            { memberId: String, enabled: Boolean ->
                scope.launch {
                    updateMemberSupervisor(model, memberId, enabled, activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, activeChatItem)
                }
            }
        }
        val onTagColorAction: (String, String) -> Unit = remember(scope, model, activeWorkspaceId) {
            { spaceId: String, tagColor: String ->
                scope.launch {
                    updateSpaceTagColor(model, spaceId, tagColor, activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, activeChatItem)
                }
            }
        }
        // identityId is worked out when the move fires. A member without a resolved identity falls
        // back to targetSpaceId, and groups always use it. A null targetGroupId is passed through
        // as is.
        val onMoveAction: (String?) -> Unit = remember(item, scope, model, activeWorkspaceId) {
            { targetGroupId: String? ->
                // Members are moved by their resolved identity, everything else by its target space
                val identityId = (if (item.isGroup) null else item.member?.resolvedIdentityId) ?: item.targetSpaceId
                scope.launch {
                    moveContactToGroup(model, activeWorkspaceId, targetGroupId, item, identityId, scope, sidebarItems, contactGroups, spaces, loading, activeChatItem)
                }
            }
        }
        // The launched job is not tracked here. deleteCollabEntry does its own refresh.
        val onDeleteAction: () -> Unit = remember(scope, item, model, activeWorkspaceId) {
            {
                scope.launch {
                    deleteCollabEntry(item, model, activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, activeChatItem)
                }
            }
        }
        // Reading contactGroups.value here subscribes this composition, so the rows recompose when
        // the group list changes.
        CollabContactRow(item, false, contactGroups.value, onItemSelect, onSetFlagAction, onSetMemberFlagAction, onTagColorAction, onMoveAction, onDeleteAction)
    }
}
