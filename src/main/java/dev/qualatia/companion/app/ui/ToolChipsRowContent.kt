/*
 * Renders at most six file-change chips into the caller's flow row, handing each one the openDiff
 * callback, then adds a muted "+N" counter chip styled from the given palette when more changes
 * exist.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.FileChangeItem
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.plexMono

@Composable
internal fun FlowRowScope.ToolChipsRowContent(
    changes: List<FileChangeItem>,
    colors: CompanionColors,
    openDiff: (FileChangeItem) -> Unit,
) {
    // Only the first six items get chips, and an empty list renders nothing.
    changes.take(6).forEach { item ->
        FileChangeChip(item, openDiff)
    }
    // The counter shows how many were hidden: nine changes give six chips plus "+3", and exactly
    // six changes show no counter.
    if (changes.size > 6) {
        Text(
            text = "+${changes.size - 6}",
            modifier = Modifier
                .height(28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colors.card)
                .padding(horizontal = 8.dp, vertical = 5.dp),
            style = TextStyle(
                color = colors.textSecondary,
                fontSize = 11.5.sp,
                fontFamily = plexMono,
            ),
        )
    }
}
