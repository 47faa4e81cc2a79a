/*
 * Marks one sidebar entry's thread as read or unread, then reloads the collaboration screen's
 * shared lists. Each call launches a coroutine in the given scope, so invoke returns before either
 * step finishes.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ThreadReadAction(
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val entry: CollabSidebarItem,
    private val activeWorkspaceId: String,
    private val sidebarItems: MutableState<List<CollabSidebarItem>>,
    private val contactGroups: MutableState<List<CollabContactGroup>>,
    private val spaces: MutableState<List<CollabSpaceSummary>>,
    private val loading: MutableState<Boolean>,
    private val activeChatItem: MutableState<CollabSidebarItem?>,
) : (Boolean) -> Unit {
    override operator fun invoke(read: Boolean) {
        scope.launch {
            runCatching {
                // The seq of the entry's last message is passed along; it is null when the entry
                // has no last message.
                model.markCollabThreadRead(entry.threadId, entry.lastMessage?.seq, read)
            }
            // runCatching drops any failure, so this reload runs even if the mark call throws;
            // here it passes blocking = true.
            refreshCollaborationScreen(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, blocking = true)
        }
    }
}
