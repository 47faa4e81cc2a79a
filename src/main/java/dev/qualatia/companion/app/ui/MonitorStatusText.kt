/*
 * Shows a small status label in the secondary text color whose wording depends only on
 * state.monitor, choosing the continuous-monitoring phrase or the system-notification phrase, each
 * passed to l in Chinese and English.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

@Composable
internal fun MonitorStatusText(state: UiState, colors: CompanionColors) {
    Text(
        l(
            if (state.monitor) "持续监控已开启" else "系统通知已开启",
            if (state.monitor) "Monitor On" else "System On",
        ),
        color = colors.textSecondary,
        fontSize = 13.sp,
    )
}
