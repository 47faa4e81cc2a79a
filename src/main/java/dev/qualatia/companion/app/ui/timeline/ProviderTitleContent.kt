/*
 * Returns a composable lambda for a provider instance row: the instance name, weighted through the
 * given scope, plus a small tertiary-coloured marker when the instance is the default.
 */
package dev.qualatia.companion.app.ui.timeline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.ProviderInstanceItem
import dev.qualatia.companion.app.ui.theme.CompanionColors

// Title slot content for a provider instance entry in the engine handoff sheet.
internal fun providerTitleContent(
    item: ProviderInstanceItem,
    colors: CompanionColors,
    scope: ColumnScope,
): @Composable () -> Unit = {
    with(scope) {
        // Unlike the agent row, this row has no avatar and no blank-name fallback, and it uses
        // 14sp rather than 14.5sp.
        Text(
            text = item.displayName,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 14.sp,
        )
    }
    if (item.isDefault) {
        // The marker is drawn only when isDefault is true.
        Text(
            "默认",
            color = colors.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier,
        )
    }
}
