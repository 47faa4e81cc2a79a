/*
 * Draws the fixed label in the theme accent color at semi-bold weight inside a row scope, styled
 * apart from the secondary-colored cancel label.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import dev.qualatia.companion.app.ui.theme.CompanionColors

@Composable
internal fun RowScope.ThreadSettingsUseModelLabel(colors: CompanionColors) {
    Text(
        text = "使用此模型",
        color = colors.accent,
        fontWeight = FontWeight.SemiBold,
    )
}
