/*
 * Makes the given sidebar entry the active chat when invoked, by writing it into the shared
 * active-chat state.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabSidebarItem

internal class SelectChatItemAction(
    private val entry: CollabSidebarItem,
    private val activeChatItem: MutableState<CollabSidebarItem?>,
) : () -> Unit {
    override operator fun invoke() {
        activeChatItem.value = entry
    }
}
