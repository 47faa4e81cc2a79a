/*
 * Renders the memory facts held in memoryView as a list, or a placeholder text when there are
 * none. Each row's button launches a coroutine on the given scope that sends a remove command for
 * that fact and then calls reloadCollaborationDetail with the same shared state holders, so the
 * list redraws from refreshed data.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

/**
 * Lists the space memory facts, one row per fact with a button that acts on that fact
 * and then reloads the sheet data.
 */
@Composable
internal fun MemoryFactsContent(c: CompanionColors, memoryView: MutableState<CollabMemoryView>, scope: CoroutineScope, model: CompanionModel, spaceId: String, workspaceId: String, item: CollabSidebarItem, liveMembers: MutableState<List<CollabSpaceMember>>, leadMemberId: MutableState<String>, memberPersona: MutableState<String>, collectionItems: MutableState<List<CollabCollectionItem>>) {
    // Reads memoryView.value, so a reload that replaces the view recomposes this branch; an empty
    // fact list shows one padded text instead of the column.
    if (memoryView.value.facts.isEmpty()) {
        Text("暂无空间记忆", Modifier.padding(14.dp), c.textSecondary, fontSize = 13.sp)
    } else Column(verticalArrangement = Arrangement.Top) {
        // The index only decides dividers: one goes before every row but the first, so three facts
        // get two dividers.
        memoryView.value.facts.forEachIndexed { i, f ->
            if (i > 0) HorizontalDivider(color = c.stroke, thickness = 0.5.dp)
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the text all width left after the 28 dp button, keeping the
                // button at the row's end.
                Text(f.content, Modifier.weight(1f), c.textPrimary, fontSize = 13.sp)
                IconButton(
                    onClick = {
                        scope.launch {
                            // Any exception from the command is caught and dropped, so the reload
                            // below still runs and the UI resyncs with what the model now holds.
                            runCatching {
                                model.execCollabCommand("space.memory.remove", mapOf("spaceId" to spaceId, "id" to f.id))
                            }
                            // Runs after the remove call returns in the same coroutine, so a
                            // successful removal shows up in the reloaded data.
                            reloadCollaborationDetail(scope, model, workspaceId, spaceId, item, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems)
                        }
                    },
                    Modifier.size(28.dp),
                ) { DeleteMemoryIcon(c) }
            }
        }
    }
}
