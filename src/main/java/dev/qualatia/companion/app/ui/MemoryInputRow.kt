/*
 * Renders a single-line text field beside an add button for entering a new memory in a
 * collaboration space. The typed text lives in the caller-owned newMemoryText state. Pressing the
 * button trims that text, clears the field and launches a coroutine on the given scope. The
 * coroutine builds a CollabMemoryAddAction from the trimmed text and all the shared detail-sheet
 * states, then invokes it. The button stays disabled while the trimmed text is empty.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MemoryInputRow(
    scope: CoroutineScope,
    model: CompanionModel,
    spaceId: String,
    workspaceId: String,
    item: CollabSidebarItem,
    newMemoryText: MutableState<String>,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    leadMemberId: MutableState<String>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) lets the field take all the width that the button and the 8dp gaps leave
        // over.
        OutlinedTextField(
            value = newMemoryText.value,
            onValueChange = { newMemoryText.value = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("添加一条记忆...", fontSize = 13.sp) },
            singleLine = true,
        )
        Button(
            onClick = {
                val text = newMemoryText.value.trim()
                if (text.isNotEmpty()) {
                    // The field is cleared before the coroutine starts, so it empties at once and
                    // the button disables itself on the next recomposition. The value already
                    // captured in text is what gets sent.
                    newMemoryText.value = ""
                    scope.launch {
                        // The action is invoked with this, the scope of the launched coroutine,
                        // rather than the outer scope passed in as a parameter.
                        CollabMemoryAddAction(
                            model,
                            spaceId,
                            text,
                            scope,
                            workspaceId,
                            item,
                            liveMembers,
                            leadMemberId,
                            memberPersona,
                            memoryView,
                            collectionItems,
                        )(this)
                    }
                }
            },
            enabled = newMemoryText.value.trim().isNotEmpty(),
        ) {
            Icon(Icons.Outlined.Add, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text("添加")
        }
    }
}
