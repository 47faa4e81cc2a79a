/*
 * Fills a contact group's dropdown menu with a rename item and a delete item. Both items close the
 * menu as soon as they are clicked. Delete starts a coroutine in the caller's scope. It sends the
 * delete command and then reloads the screen's lists through refreshCollaborationScreen. That
 * reload writes back into the sidebar, group, space, loading and active-chat state objects passed
 * in here.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs as a ColumnScope extension, so it must be called inside a column-based menu; the caller
 * creates and owns every MutableState passed in.
 */
@Composable
internal fun ColumnScope.GroupMenuContent(
    group: CollabContactGroup,
    c: CompanionColors,
    scope: CoroutineScope,
    model: CompanionModel,
    activeWorkspaceId: String,
    showGroupMenu: MutableState<Boolean>,
    renameContactGroupText: MutableState<String>,
    renamingContactGroup: MutableState<CollabContactGroup?>,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    contactGroups: MutableState<List<CollabContactGroup>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>,
    activeChatItem: MutableState<CollabSidebarItem?>,
) {
    // Renaming only stages state here: the target group, and its current name as the starting
    // text. The rename dialog in CollaborationScreen sends the command.
    QualatiaDropdownMenuItem(
        text = "重命名分组",
        onClick = {
            showGroupMenu.value = false
            renamingContactGroup.value = group
            renameContactGroupText.value = group.name
        },
        leadingIcon = Icons.Outlined.Edit,
    )
    // The menu closes before the coroutine is launched, so it disappears right away instead of
    // waiting for the server round trip.
    QualatiaDropdownMenuItem(
        text = "删除分组",
        onClick = {
            showGroupMenu.value = false
            scope.launch {
                // runCatching discards any failure of the command without showing a message, so
                // the refresh below still runs.
                runCatching {
                    model.execCollabCommand("contact.deleteGroup", mapOf("groupId" to group.groupId))
                }
                // The lists reload whether or not the delete succeeded; this call passes blocking
                // = false, while ThreadReadAction passes true.
                refreshCollaborationScreen(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, blocking = false)
            }
        },
        leadingIcon = Icons.Outlined.DeleteOutline,
        textColor = c.danger,
    )
}
