/*
 * Renders the keep LAN label inside a row in the palette's secondary text color, from a fixed
 * Chinese string not passed through l.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.qualatia.companion.app.ui.theme.CompanionColors

private class KeepLanLabel(private val colors: CompanionColors) {
    @Composable
    fun RowScope.Label() {
        Text("保持局域网", color = colors.textSecondary)
    }
}
