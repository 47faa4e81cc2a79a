/*
 * Renders a heading and one tappable row per style in CardStyles. Selection state stays with the
 * caller: the picker only marks currentStyle and reports taps.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** The card styles the profile page offers: the one the code names (a stored "QualaTia Creator" reads as it). */
private val CardStyles = listOf("Dimo Creator")

/** The profile page's card style rows: a check marks currentStyle, and a tap reports the style. */
@Composable
fun CardStylePicker(currentStyle: String, onStyleSelected: (String) -> Unit) {
    val colors = QualatiaTheme.colors
    // The outer padding insets the heading and all rows alike from the card's edges.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("名片样式", color = colors.textPrimary, fontSize = 15.sp)
        // One row per list entry, so the current list gives a single row.
        CardStyles.forEach { style ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onStyleSelected(style) }.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the label take the free width and pushes the check to the row's
                // end.
                Text(style, color = colors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The check needs exact, case-sensitive equality, so a currentStyle that is not in
                // the list leaves every row unmarked.
                if (style == currentStyle) Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.accent)
            }
        }
    }
}
