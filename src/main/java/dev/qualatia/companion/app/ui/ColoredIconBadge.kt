/*
 * Draws one icon tile whose icon and translucent fill share one colour, with fixed sizes so every
 * badge matches.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A 32dp rounded badge: the icon in its colour on a 14% fill of the same hue. */
@Composable
fun ColoredIconBadge(icon: ImageVector, color: Color) {
    // Clip comes before background, so the fill takes the 8dp rounded corners.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        // An 18dp icon centred in the 32dp box leaves 7dp on each side. With no content
        // description, the badge is decorative.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
    }
}
