/*
 * Renders one contact group as an entry in a lazy list: a header row that toggles collapse, shows
 * the group name with its visible item count, and opens an overflow menu, followed by a card
 * listing the group's items. All state that outlives this item is passed in as MutableState
 * holders and shared with the menu and the item column. Only the menu's open flag is local.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.CollabContactGroupItem(
  group: CollabContactGroup,
  filteredItems: List<CollabSidebarItem>,
  supervisorItem: CollabSidebarItem?,
  searchText: MutableState<String>,
  collapsedGroupIds: MutableState<Set<String>>,
  colors: CompanionColors,
  scope: CoroutineScope,
  model: CompanionModel,
  activeWorkspaceId: String,
  renameContactGroupText: MutableState<String>,
  renamingContactGroup: MutableState<CollabContactGroup?>,
  sidebarItems: MutableState<List<CollabSidebarItem>>,
  contactGroups: MutableState<List<CollabContactGroup>>,
  spaces: MutableState<List<CollabSpaceSummary>>,
  loading: MutableState<Boolean>,
  activeChatItem: MutableState<CollabSidebarItem?>,
) {
  // Keeps only items that belong to this group and are not the supervisor item, so the supervisor
  // never appears inside a group. Because the input is already filtered, the count and the list
  // follow the active search.
  val items = filteredItems.filter { it.id != supervisorItem?.id && it.groupId == group.groupId }
  // Empty groups are hidden while a search is active.
  if (items.isEmpty() && searchText.value.isNotBlank()) return
  // An active search forces every group open without touching collapsedGroupIds, so each group's
  // saved collapse state comes back once the search is cleared.
  val collapsed = searchText.value.isBlank() && collapsedGroupIds.value.contains(group.groupId)
  // The flag is remembered per item, so recompositions do not reset an open menu.
  val menuExpanded = remember { mutableStateOf(false) }
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Row(
        modifier =
          Modifier.weight(1f).clickable {
            // The toggle is based on the displayed collapsed value. During a search that value is
            // false, so a tap adds the id: the group stays open now and appears collapsed after
            // the search is cleared.
            val ids = collapsedGroupIds.value
            // Example: ids {"a"} and this group "b" expanded gives {"a","b"}; tapping again while
            // collapsed gives {"a"}.
            collapsedGroupIds.value = if (collapsed) ids - group.groupId else ids + group.groupId
          },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          imageVector = if (collapsed) Icons.Outlined.ExpandMore else Icons.Outlined.ExpandLess,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
          tint = colors.textSecondary,
        )
        // The count is the size after filtering, so it shows matches during a search and 0 for an
        // empty group outside a search.
        Text(
          "${group.name} (${items.size})",
          color = colors.textSecondary,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
      // The Box anchors the dropdown to the more button, so the menu opens from it.
      Box(contentAlignment = Alignment.TopStart) {
        IconButton(
          onClick = { menuExpanded.value = true },
          modifier = Modifier.size(24.dp),
        ) { CollaborationDetailSheetMoreIcon(colors) }
        // The menu content gets menuExpanded so it can close itself. It also gets the shared lists
        // and the loading flag so its actions can update the sidebar.
        QualatiaDropdownMenu(
          expanded = menuExpanded.value,
          onDismissRequest = { menuExpanded.value = false },
          content = {
            GroupMenuContent(
              group,
              colors,
              scope,
              model,
              activeWorkspaceId,
              menuExpanded,
              renameContactGroupText,
              renamingContactGroup,
              sidebarItems,
              contactGroups,
              spaces,
              loading,
              activeChatItem,
            ) },
        )
      }
    }
    // The body is omitted when collapsed or empty. An empty group outside a search still shows its
    // header and menu.
    if (!collapsed && items.isNotEmpty()) {
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = colors.card,
        border = BorderStroke(0.5.dp, colors.stroke),
      ) {
        // The column receives the already-filtered items, not the full sidebar list.
        CollaborationScreenGroupColumn(
          items,
          colors,
          scope,
          model,
          activeWorkspaceId,
          contactGroups,
          activeChatItem,
          sidebarItems,
          spaces,
          loading,
        )
      }
    }
  }
}
