/*
 * Sets or clears a member's supervisor flag. Each invocation launches a coroutine that sends a
 * member.update command with the member id and the boolean. It then passes the shared sidebar,
 * group, space, loading and active-chat states to refresh.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SupervisorToggleHandler(
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val activeWorkspaceId: String,
    private val sidebarItems: MutableState<List<CollabSidebarItem>>,
    private val contactGroups: MutableState<List<CollabContactGroup>>,
    private val spaces: MutableState<List<CollabSpaceSummary>>,
    private val loading: MutableState<Boolean>,
    private val activeChatItem: MutableState<CollabSidebarItem?>,
) : (String, Boolean) -> Unit {
    override fun invoke(memberId: String, isSupervisor: Boolean) {
        scope.launch {
            // Failures are caught and ignored here, so refresh still runs after a rejected or
            // failed update.
            runCatching { model.execCollabCommand("member.update", mapOf("memberId" to memberId, "isSupervisor" to isSupervisor)) }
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
