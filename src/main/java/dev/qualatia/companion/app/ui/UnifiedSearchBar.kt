/*
 * Draws a stateless search field: the caller owns the query and gets every edit through
 * onQueryChange, including clearing to an empty string. The placeholder and the text field share
 * one box, with the placeholder drawn under the field only while the query is empty. The clear
 * icon appears only while the query is not empty.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** The rounded search field of the lists: a search glyph, the query, and a clear button once typed. */
@Composable
fun UnifiedSearchBar(query: String, onQueryChange: (String) -> Unit, placeholder: String) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(12.dp)).background(colors.segmentedTrack).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(17.dp), tint = colors.textTertiary)
        // weight(1f) gives the field all the width left between the search glyph and the clear
        // icon.
        Box(Modifier.weight(1f)) {
            // The placeholder is a separate Text under the field, not a field decoration, so it
            // vanishes as soon as one character is typed.
            if (query.isEmpty()) Text(placeholder, color = colors.textTertiary, fontSize = 14.sp, maxLines = 1)
            // singleLine keeps the text on one line, which fits the fixed 40 dp row height.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                cursorBrush = SolidColor(colors.accent),
                singleLine = true,
            )
        }
        // Clearing goes through the same callback with an empty string, which also brings the
        // placeholder back and hides this icon.
        if (query.isNotEmpty()) {
            Icon(
                Icons.Rounded.Cancel,
                contentDescription = "清除",
                modifier = Modifier.size(17.dp).clickable { onQueryChange("") },
                tint = colors.textTertiary,
            )
        }
    }
}
