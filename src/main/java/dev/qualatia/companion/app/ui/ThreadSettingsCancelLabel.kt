/*
 * Draws the fixed cancel text in the theme's secondary text color, for use inside a row scope such
 * as a button's content.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.qualatia.companion.app.ui.theme.CompanionColors

@Composable
internal fun RowScope.ThreadSettingsCancelLabel(colors: CompanionColors) {
    Text("取消", color = colors.textSecondary)
}
