/*
 * Draws a small horizontal three-dot icon in the theme's secondary text color, sized at 18 dp.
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

@Composable
internal fun CollaborationDetailSheetMoreIcon(colors: CompanionColors) {
    // With a null content description, accessibility services treat the icon as decorative, so any
    // clickable parent must carry its own label.
    Icon(
        imageVector = Icons.Outlined.MoreHoriz,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = colors.textSecondary
    )
}
