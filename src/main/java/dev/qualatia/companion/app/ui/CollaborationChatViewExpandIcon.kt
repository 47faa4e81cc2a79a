/*
 * Draws the expand-to-edit icon as a reusable composable slot: an outlined OpenInFull glyph at 16
 * dp, tinted with the theme's secondary text color, with "展开编辑" as its accessibility description.
 * The colors are fixed when the object is built.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.qualatia.companion.app.ui.theme.CompanionColors

internal class CollaborationChatViewExpandIcon(
    private val colors: CompanionColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Outlined.OpenInFull,
            "展开编辑",
            Modifier.size(16.dp),
            tint = colors.textSecondary
        )
    }
}
