/*
 * Draws the one-line accent-coloured "Refresh" caption inside a row; it never wraps, so a narrow
 * row clips it.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

@Composable
fun RowScope.AccountRefreshLabel(colors: CompanionColors) {
    Text(
        text = l("刷新", "Refresh"),
        color = colors.accent,
        fontSize = AccountTokens.caption,
        softWrap = false,
        maxLines = 1,
    )
}
