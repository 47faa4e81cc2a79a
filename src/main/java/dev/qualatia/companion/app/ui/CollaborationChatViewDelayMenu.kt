/*
 * Fills a column menu with fixed send-delay choices, from immediate to fifteen minutes. Each item
 * shows as selected when its second count equals delaySeconds, and choosing one stores that count
 * and hides the menu through showDelayMenu.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CollaborationChatViewDelayMenu(
    private val delaySeconds: MutableIntState,
    private val showDelayMenu: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Send delay options in seconds, paired with their menu labels.
        listOf(
            0 to "立即发送",
            30 to "30 秒后",
            60 to "1 分钟后",
            300 to "5 分钟后",
            900 to "15 分钟后",
        ).forEach { (seconds, label) ->
            val selected = delaySeconds.intValue == seconds
            // The click lambda is remembered per state holder and option, so recomposition reuses
            // it; picking "5 分钟后", for example, sets delaySeconds to 300.
            QualatiaDropdownMenuItem(
                label,
                remember(delaySeconds, seconds) { { delaySeconds.intValue = seconds; showDelayMenu.value = false } },
                selected = selected,
            )
        }
    }
}
