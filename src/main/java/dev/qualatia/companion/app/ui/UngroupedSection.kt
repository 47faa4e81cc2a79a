/*
 * Wraps the ungrouped contact rows in a titled section card and passes every argument through to
 * UngroupedContacts unchanged. It holds no state of its own.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CoroutineScope

@Composable
fun UngroupedSection(
    ungrouped: List<CollabSidebarItem>,
    colors: CompanionColors,
    scope: CoroutineScope,
    model: CompanionModel,
    activeWorkspaceId: String,
    contactGroups: MutableState<List<CollabContactGroup>>,
    activeChatItem: MutableState<CollabSidebarItem?>,
    sidebarItems: MutableState<List<CollabSidebarItem>>,
    spaces: MutableState<List<CollabSpaceSummary>>,
    loading: MutableState<Boolean>
) {
    // The title adds the item count, so three ungrouped items give "未分组 (3)". An empty list still
    // renders the card, titled with (0) and with no rows.
    CollabSectionCard(title = "未分组 (${ungrouped.size})") {
        UngroupedContacts(ungrouped, colors, scope, model, activeWorkspaceId, contactGroups, activeChatItem, sidebarItems, spaces, loading)
    }
}
