/*
 * Lets a single sidebar entry be moved into a contact group. Invoking the handler with a group id
 * launches a coroutine that sends a contact.moveToGroup command through the model. It then passes
 * the shared sidebar, group, space, loading and active-chat states to refresh.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements (String?) -> Unit, so it can be passed where a group-selection lambda is expected.
 * The entry is fixed at construction, so each sidebar entry needs its own handler.
 */
internal class ContactMoveHandler(
    private val entry: CollabSidebarItem,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val activeWorkspaceId: String,
    private val sidebarItems: MutableState<List<CollabSidebarItem>>,
    private val contactGroups: MutableState<List<CollabContactGroup>>,
    private val spaces: MutableState<List<CollabSpaceSummary>>,
    private val loading: MutableState<Boolean>,
    private val activeChatItem: MutableState<CollabSidebarItem?>,
) : (String?) -> Unit {
    override fun invoke(groupId: String?) {
        // Members are addressed by their resolved identity; groups and unresolved members fall back to the space id.
        val resolvedIdentityId = if (entry.isGroup) entry.targetSpaceId else entry.member?.resolvedIdentityId ?: entry.targetSpaceId
        scope.launch {
            // Any exception from the command is caught and dropped, so refresh still runs after a
            // failed move.
            runCatching {
                model.execCollabCommand(
                    "contact.moveToGroup",
                    mapOf(
                        "workspaceId" to activeWorkspaceId,
                        "groupId" to groupId,
                        "entryType" to if (entry.isGroup) "space" else "member",
                        "entryId" to resolvedIdentityId,
                    ),
                )
            }
            refresh(
                activeWorkspaceId,
                scope,
                sidebarItems,
                contactGroups,
                spaces,
                loading,
                model,
                activeChatItem,
                true,
            )
        }
    }
}
