/*
 * Draws a 16dp outlined delete icon tinted with the theme's danger colour.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.qualatia.companion.app.ui.theme.CompanionColors

@Composable
internal fun DeleteMemoryIcon(colors: CompanionColors) {
    // A null contentDescription marks the icon as decorative, so accessibility services skip it.
    Icon(
        Icons.Outlined.DeleteOutline,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = colors.danger,
    )
}
