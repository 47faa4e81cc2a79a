/*
 * Renders the collection items of one collaboration space as rows in a detail sheet, or a
 * placeholder text when the list is empty. Each row shows the item name, an optional preview and a
 * delete button. Pressing delete launches a coroutine on the given scope that calls
 * RemoveCollectionItemAction with this row's item, the model, the workspace and space ids, the
 * sidebar item and every shared mutable state, then invokes what that call returns. Because the
 * list is read from collectionItems, replacing that state's value redraws this section.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CollaborationDetailSheetCollectionItems(
    colors: CompanionColors,
    collectionItems: MutableState<List<CollabCollectionItem>>,
    scope: CoroutineScope,
    model: CompanionModel,
    workspaceId: String,
    spaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    leadMemberId: MutableState<String>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
) {
    // Reading collectionItems.value during composition ties this composable to that state, so
    // assigning a new list to it triggers recomposition here.
    if (collectionItems.value.isEmpty()) {
        Text(
            text = "暂无收藏条目",
            modifier = Modifier.padding(14.dp),
            color = colors.textSecondary,
            fontSize = 13.sp,
        )
    } else {
        // A plain Column composes every item at once rather than lazily, so every row exists even
        // when it is off screen.
        Column(modifier = Modifier) {
            // Dividers go only between rows: index 0 gets none, so three items produce two
            // dividers.
            collectionItems.value.forEachIndexed { idx, it ->
                if (idx > 0) {
                    HorizontalDivider(thickness = 0.5.dp, color = colors.stroke)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the text column all width left after the fixed 28dp button,
                    // which keeps the button in place however long the name is.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(it.name, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // The elvis falls back to note only when textContent is null; a non-null
                        // but empty textContent gives an empty preview even if note has text.
                        val preview = it.textContent ?: it.note
                        // An empty preview shows no second line, so the row holds only the name.
                        if (preview.isNotEmpty()) {
                            Text(
                                text = preview,
                                color = colors.textSecondary,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The lambda captures this row's item as it, so each button removes its own
                    // entry; the removal runs inside scope.launch, and the same scope is also
                    // handed to the action.
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The call builds the action with this row's item as col, and the
                                // trailing parentheses invoke the value it returns inside the
                                // launched coroutine.
                                RemoveCollectionItemAction(
                                    model = model,
                                    col = it,
                                    scope = scope,
                                    workspaceId = workspaceId,
                                    spaceId = spaceId,
                                    item = item,
                                    liveMembers = liveMembers,
                                    leadMemberId = leadMemberId,
                                    memberPersona = memberPersona,
                                    memoryView = memoryView,
                                    collectionItems = collectionItems,
                                )()
                            }
                        },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(
                            Icons.Outlined.DeleteOutline,
                            contentDescription = null,
                            tint = colors.danger,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
    }
}
