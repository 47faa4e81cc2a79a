/*
 * Deletes one collaboration sidebar entry by sending a command through the model, then reloads the
 * collaboration screen state. Groups are deleted as spaces by their target space id, and members
 * by their resolved identity id.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

suspend fun deleteCollabEntry(
    item: CollabSidebarItem,
    model: CompanionModel,
    activeWorkspaceId: String,
    scope: CoroutineScope,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    contactGroups: MutableState<List<CollabContactGroup>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>,
    activeChatItem: MutableState<CollabSidebarItem?>
) {
    // A failed command is reported through the model (a cancelled one is not), and the screen
    // still refreshes. The return inside is inline, so it exits deleteCollabEntry itself and skips
    // the refresh.
    runCatching {
        if (item.isGroup) {
            model.execCollabCommand("space.delete", mapOf("spaceId" to item.targetSpaceId))
        } else {
            // A member without a resolved identity is left alone and no refresh happens
            val id = item.member?.resolvedIdentityId ?: return
            model.execCollabCommand("member.delete", mapOf("memberId" to id))
        }
    }.onFailure { if (it !is CancellationException) model.fail(it) }
    refreshCollaborationScreen(
        activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, false
    )
}
