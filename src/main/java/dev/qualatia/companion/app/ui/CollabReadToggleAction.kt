/*
 * Adapts a read toggle into a (Boolean) -> Unit callback that holds the scope, the model, the item
 * and the sidebar state. Each call builds a fresh ThreadReadAction from those same captured values
 * and invokes it with the flag, so nothing is kept between toggles.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards a read/unread toggle for [item] to [onReadToggled].
 */
internal class CollabReadToggleAction(
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val item: CollabSidebarItem,
    private val workspaceId: String,
    private val sidebarItems: MutableState<List<CollabSidebarItem>>,
    private val contactGroups: MutableState<List<CollabContactGroup>>,
    private val spaces: MutableState<List<CollabSpaceSummary>>,
    private val loading: MutableState<Boolean>,
    private val activeChatItem: MutableState<CollabSidebarItem?>,
) : (Boolean) -> Unit {
    override fun invoke(read: Boolean) {
        // A new instance is made on every toggle and then dropped.
        ThreadReadAction(
            scope, model, item, workspaceId,
            sidebarItems, contactGroups, spaces, loading, activeChatItem,
        )(read)
    }
}
