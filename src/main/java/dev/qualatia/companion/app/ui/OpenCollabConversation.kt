/*
 * Resolves a collaboration thread to a member session on the target machine and opens it; a null
 * or blank session id opens nothing.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.app.CompanionModel

private suspend fun openCollabConversation(
    model: CompanionModel,
    targetMachineId: String,
    item: CollabSidebarItem,
    onOpenConversation: (String) -> Unit,
) {
    val sid = model.resolveCollabMemberSession(targetMachineId, item.threadId)
    if (!sid.isNullOrBlank()) {
        onOpenConversation(sid)
    }
}
