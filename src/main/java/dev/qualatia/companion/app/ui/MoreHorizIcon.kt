/*
 * Draws a small outlined horizontal-ellipsis icon, tinted with the secondary text colour from the
 * supplied theme colours.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.ui.theme.CompanionColors

internal class MoreHorizIcon(
    private val c: CompanionColors,
) {
    @Composable
    fun Content() {
        // A null contentDescription leaves the icon without its own label, and the size stays 16
        // dp whatever the surrounding layout is.
        Icon(
            imageVector = Icons.Outlined.MoreHoriz,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = c.textSecondary,
        )
    }
}
