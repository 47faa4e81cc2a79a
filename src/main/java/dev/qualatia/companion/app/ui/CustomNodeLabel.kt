/*
 * Renders a semibold custom node label in the palette's accent color inside a row, passing both a
 * Chinese and an English string to l.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

private class CustomNodeLabel(private val colors: CompanionColors) {
    @Composable
    fun RowScope.Label() {
        Text(l("自建云节点", "Custom Node"), color = colors.accent, fontWeight = FontWeight.SemiBold)
    }
}
