/*
 * Draws a full-width rounded card holding a computer icon badge, a name above a subtitle, and a
 * small coloured dot at the far end. The dot colour comes from the caller, so how a state maps to
 * a colour is decided outside this card. Every colour besides the dot comes from the theme
 * palette.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** The card naming the connected desktop, with a subtitle and a status dot. */
@Composable
fun ConnectedDeviceBar(name: String, subtitle: String, dotColor: Color) {
    val colors = QualatiaTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // Clip comes before background so the fill follows the rounded corners, and the border is
    // drawn with the same shape. Padding comes last, so the 14dp inset sits inside the border.
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape).background(colors.card).border(0.6.dp, colors.stroke, shape).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ColoredIconBadge(Icons.Rounded.Computer, colors.accent)
        // weight(1f) gives the text column all the width the badge and dot leave, which pushes the
        // dot to the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The name is held to one line, while the subtitle has no line limit and may wrap.
            Text(name, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(subtitle, color = colors.textSecondary, fontSize = 12.sp)
        }
        // An 8dp circle filled with the caller's colour.
        Box(Modifier.size(8.dp).clip(CircleShape).background(dotColor))
    }
}
