/*
 * Renders a card of group chat entries, one contact row per sidebar item, with dividers between
 * rows. Each row's callbacks act on the shared MutableState holders passed in: a click sets the
 * active chat directly. Mark-read, tag-colour and delete actions launch coroutines on the given
 * scope that call the model or helper functions, which also receive the sidebar, contact group,
 * space, loading and active chat state.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Group section wrapped in its own LazyItemScope for LazyColumn usage. */
@Composable
internal fun LazyItemScope.CollabGroupSectionItem(
    groupItems: List<CollabSidebarItem>,
    colors: CompanionColors,
    scope: kotlinx.coroutines.CoroutineScope,
    model: CompanionModel,
    activeWorkspaceId: String,
    contactGroupsState: MutableState<List<CollabContactGroup>>,
    activeChatItemState: MutableState<CollabSidebarItem?>,
    sidebarItemsState: MutableState<List<CollabSidebarItem>>,
    spacesState: MutableState<List<CollabSpaceSummary>>,
    loadingState: MutableState<Boolean>,
) {
    // The title carries the item count, so three items show 3 in parentheses.
    CollabSectionCard("群组 (${groupItems.size})") {
        // A divider goes before every row but the first, so n rows get n-1 dividers.
        groupItems.forEachIndexed { index, item ->
            if (index > 0) HorizontalDivider(thickness = 0.5.dp, color = colors.stroke)
            CollabContactRow(
                item = item,
                selected = false,
                contactGroups = contactGroupsState.value,
                onClick = { 
                    activeChatItemState.value = item 
                },
                onMarkRead = { read ->
                    scope.launch {
                        // runCatching absorbs a failed mark-read so the refresh below still runs.
                        // A null lastMessage passes a null seq.
                        runCatching { model.markCollabThreadRead(item.threadId, item.lastMessage?.seq, read) }
                        // forceRefresh is true so the reload runs after the read state changed.
                        collaborationScreenRefresh(activeWorkspaceId, scope, sidebarItemsState, contactGroupsState, spacesState, loadingState, model, activeChatItemState, forceRefresh = true)
                    }
                },
                onToggleSupervisor = { _, _ -> },
                onUpdateSpaceTagColor = { spaceId, value ->
                    scope.launch {
                        updateSpaceTagColor(model, spaceId, value, activeWorkspaceId, scope, sidebarItemsState, contactGroupsState, spacesState, loadingState, activeChatItemState)
                    }
                },
                onMoveToContactGroup = {},
                onDelete = { 
                    scope.launch {
                        // The whole item goes to deleteSpace, not only its id.
                        deleteSpace(model, item, activeWorkspaceId, scope, sidebarItemsState, contactGroupsState, spacesState, loadingState, activeChatItemState)
                    }
                },
            )
        }
    }
}
