/*
 * Sets the tag colour of a space. Each invocation launches a coroutine in the given scope and
 * issues a space.update command with the space id and colour. It then hands the shared sidebar,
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

internal class SpaceTagColorHandler(
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val activeWorkspaceId: String,
    private val sidebarItems: MutableState<List<CollabSidebarItem>>,
    private val contactGroups: MutableState<List<CollabContactGroup>>,
    private val spaces: MutableState<List<CollabSpaceSummary>>,
    private val loading: MutableState<Boolean>,
    private val activeChatItem: MutableState<CollabSidebarItem?>,
) : (String, String?) -> Unit {
    override fun invoke(spaceId: String, tagColor: String?) {
        scope.launch {
            // runCatching drops any failure, so refresh runs whether or not the update succeeded.
            // A null tagColor goes into the map unchanged.
            runCatching { model.execCollabCommand("space.update", mapOf("spaceId" to spaceId, "tagColor" to tagColor)) }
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
