/*
 * Renders a bold switch to cloud service label inside a row in the palette's accent color, from a
 * fixed Chinese string not passed through l.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import dev.qualatia.companion.app.ui.theme.CompanionColors

private class SwitchToCloudLabel(private val colors: CompanionColors) {
    @Composable
    fun RowScope.Label() {
        Text("切换至云服务", color = colors.accent, fontWeight = FontWeight.Bold)
    }
}
