/*
 * Renders a bold replace label inside a row in the palette's danger color, from a fixed Chinese
 * string not passed through l.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import dev.qualatia.companion.app.ui.theme.CompanionColors

private class ReplaceLabel(private val colors: CompanionColors) {
    @Composable
    fun RowScope.Label() {
        Text("替换", color = colors.danger, fontWeight = FontWeight.Bold)
    }
}
