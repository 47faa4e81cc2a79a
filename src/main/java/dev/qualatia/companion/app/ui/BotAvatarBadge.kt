/*
 * Draws a circular avatar with a fixed bot icon, filled with whatever colour the caller passes.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** The round profile avatar: a bot glyph on the chosen accent colour. */
@Composable
fun BotAvatarBadge(accent: Color, size: Dp) {
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(accent),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 55% of the badge, e.g. 40dp gives 22dp, and it is tinted with the theme's
        // onAccent colour whatever accent is passed.
        Icon(Icons.Rounded.SmartToy, contentDescription = null, modifier = Modifier.size(size * 0.55f), tint = QualatiaTheme.colors.onAccent)
    }
}
