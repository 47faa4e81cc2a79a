/*
 * Renders the editing panel for a collaboration group: a name field, a row of tag-color swatches,
 * a save button and a delete button. The name and color live in two MutableState holders owned by
 * the caller, so edits are written straight into state the caller also reads, with no local copy.
 * Saving and deleting each launch a coroutine on the caller's scope. Save hands the same holders
 * to saveGroupName with onMutated, and delete hands the model and spaceId to deleteGroup with
 * onDeleteGroupDone.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CollaborationDetailSheetGroupContent(
    scope: CoroutineScope,
    model: CompanionModel,
    spaceId: String,
    onMutated: () -> Unit,
    onDeleteGroupDone: () -> Unit,
    spaceListTitle: MutableState<String>,
    colors: CompanionColors,
    spaceListColor: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every keystroke is written straight into spaceListTitle; nothing is persisted until the
        // save button runs.
        OutlinedTextField(
            value = spaceListTitle.value,
            onValueChange = { spaceListTitle.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("群名称") },
            singleLine = true,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("群标签颜色", color = colors.textPrimary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // A swatch counts as selected only when its id equals the stored color, so an empty
            // color leaves every swatch without an outline.
            CollabTagPalette.presets.forEach { preset ->
                val sel = spaceListColor.value == preset.id
                // A 2.dp border marks the selected swatch, while the others get a 0.dp border and
                // show no outline.
                Box(
                    Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(preset.color)
                        .border(
                            if (sel) 2.dp else 0.dp,
                            colors.textPrimary,
                            CircleShape,
                        )
                        .clickable { spaceListColor.value = preset.id },
                )
            }
            // An empty id clears the tag color
            TextButton(onClick = { spaceListColor.value = "" }) { Text("清除") }
        }
        Button(
            onClick = {
                scope.launch {
                    // The MutableState holders themselves are passed rather than their values, so
                    // saveGroupName sees whatever name and color they hold when the coroutine
                    // actually runs.
                    saveGroupName(
                        onMutated = onMutated,
                        model = model,
                        spaceId = spaceId,
                        spaceListTitle = spaceListTitle,
                        spaceListColor = spaceListColor,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("保存") }
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Only the model and spaceId are needed here; onDeleteGroupDone is passed on
                    // rather than called, so deleteGroup decides when it fires.
                    deleteGroup(
                        onDeleteGroupDone = onDeleteGroupDone,
                        model = model,
                        spaceId = spaceId,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("删除群", color = colors.textPrimary)
        }
    }
}
