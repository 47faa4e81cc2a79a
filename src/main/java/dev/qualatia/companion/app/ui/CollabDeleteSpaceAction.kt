/*
 * Wraps deleteSpace as a no-argument callback, so UI code can keep one object that captures the
 * scope, the model, the target item and all the sidebar state. Calling it launches a coroutine in
 * that scope, which deletes the space and then refreshes the sidebar.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CollabDeleteSpaceAction(
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val item: CollabSidebarItem,
    private val workspaceId: String,
    private val sidebarItems: MutableState<List<CollabSidebarItem>>,
    private val contactGroups: MutableState<List<CollabContactGroup>>,
    private val spaces: MutableState<List<CollabSpaceSummary>>,
    private val loading: MutableState<Boolean>,
    private val activeChatItem: MutableState<CollabSidebarItem?>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the delete and refresh run later inside the launched
        // coroutine.
        scope.launch { deleteSpace(
            model, item, workspaceId, scope,
            sidebarItems, contactGroups, spaces, loading, activeChatItem,
        ) }
    }
}
