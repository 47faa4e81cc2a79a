/*
 * Renders the official cloud label inside a row, passing a Chinese and an English string to l and
 * using the palette's primary text color.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

private class OfficialCloudLabel(private val colors: CompanionColors) {
    @Composable
    fun RowScope.Label() {
        Text(l("官方云服务", "Official Cloud"), color = colors.textPrimary)
    }
}
