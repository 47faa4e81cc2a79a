/*
 * Draws the hub's monitor card as two rows split by a divider. The first row is a toggle bound to
 * state.monitor that writes through model.setMonitor. Because checked always reads state.monitor,
 * the switch only moves once the model's state changes. The second row never touches the model; a
 * tap hands SettingsSection.Notification to the caller's onOpen.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.SettingsSection
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

/**
 * The hub's monitor card: the persistent monitor switch, then a row into the notification and
 * safety options.
 */
@Composable
internal fun MonitorCardContent(
    colors: CompanionColors,
    onOpen: (SettingsSection) -> Unit,
    state: UiState,
    model: CompanionModel,
) {
    SettingsToggleRow(
        icon = Icons.Rounded.MonitorHeart,
        iconTint = Color(0xFF34C759),
        title = l("持续监控", "Persistent monitor"),
        subtitle = l("后台守护，任务完成与审批及时提醒", "Stay on in the background for task and approval alerts"),
        checked = state.monitor,
        onCheckedChange = { model.setMonitor(it) },
    )
    // The divider starts 56 dp in from the leading edge instead of spanning the whole card.
    HorizontalDivider(modifier = Modifier.padding(start = 56.dp), color = colors.hairline)
    IosSettingsRow(
        icon = Icons.Rounded.Shield,
        iconTint = Color(0xFF007AFF),
        title = l("提醒与安全", "Alerts & safety"),
        subtitle = l("高风险审批确认 · 前台静音", "High-risk confirmation · Foreground mute"),
        onClick = { onOpen(SettingsSection.Notification) },
    )
}
