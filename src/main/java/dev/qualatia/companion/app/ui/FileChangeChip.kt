/*
 * Draws a 28dp-tall rounded chip for one changed file, showing its name and then green and red
 * line counts. A tap passes the item to openDiff. The text uses the same monospace font as the
 * diff views.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.FileChangeItem
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono

/** A chip for one changed file: its name and +/- line counts; a tap opens its diff. */
@Composable
fun FileChangeChip(item: FileChangeItem, openDiff: (FileChangeItem) -> Unit) {
    val colors = QualatiaTheme.colors
    // One base style shared by all three texts, with only the colour changed per text.
    val style = TextStyle(fontSize = 11.5.sp, fontFamily = plexMono)
    // Clip comes before background and clickable, so the fill and the touch feedback both stay
    // inside the rounded shape. Padding comes after clickable, so the padded edge is tappable too.
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.card)
            .clickable { openDiff(item) }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name is capped at 140dp and ellipsised, so a long name cannot push the counts out of
        // the chip.
        Text(item.name, Modifier.widthIn(max = 140.dp), style = style.copy(color = colors.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A zero count is left out, so a chip whose counts are both zero shows only the name.
        if (item.additions > 0) Text("+${item.additions}", style = style.copy(color = colors.pass))
        if (item.deletions > 0) Text("−${item.deletions}", style = style.copy(color = colors.danger))
    }
}
