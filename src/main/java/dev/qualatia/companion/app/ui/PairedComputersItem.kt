/*
 * Builds the settings card with the paired-computer row and the extensions row. The first row
 * derives its subtitle from the active or last successful origin, classified as relay or LAN. Its
 * trailing dot and label come from the connection state, and tapping it opens the Connection
 * section. A divider separates it from the second row, which opens the Extensions section.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.SettingsSection
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

@Composable
internal fun LazyItemScope.PairedComputersItem(
    state: UiState,
    selected: HostProfile?,
    onOpen: (SettingsSection) -> Unit,
    colors: CompanionColors,
    isOnline: Boolean,
) {
    IosSettingsCard {
        // Prefers the live origin and falls back to the selected host's last successful origin,
        // then to an empty string, so the string checks below never see null.
        val origin = state.activeOrigin ?: selected?.lastSuccessOrigin.orEmpty()
        // Relay paths and HTTPS origins go through the cloud relay rather than the LAN
        val isWan = origin.contains("/t/") || origin.startsWith("https://", ignoreCase = true)
        val pairedSubtitle = when {
            selected != null -> {
                val address = when {
                    isWan -> l("Dimo 云中继 · Beta", "Dimo Cloud Relay · Beta")
                    else -> "${l("局域网直连", "Direct LAN")} · ${origin.removePrefix("http://").removePrefix("https://").substringBefore("/").substringBefore(":").ifBlank { "127.0.0.1" }}"
                }
                address
            }
            else -> l("扫码或输入连接码", "Scan QR or enter pairing code")
        }
        // Keying remember on onOpen keeps the same click lambda across recompositions until the
        // callback itself changes.
        IosSettingsRow(
            icon = Icons.Rounded.Computer,
            iconTint = Color(0xFF007AFF),
            title = l("已配对的电脑", "Paired Computers"),
            subtitle = pairedSubtitle,
            trailing = {
                val dotColor = when (state.connection) {
                    // Any state not listed, including a selected host with no state match, gets
                    // the tertiary text color.
                    ConnectionState.Online -> Color(0xFF34C759)
                    ConnectionState.Connecting, ConnectionState.Recovering -> Color(0xFFFF9500)
                    ConnectionState.AuthRequired, ConnectionState.Incompatible -> colors.danger
                    else -> colors.textTertiary
                }
                val trailingText = when {
                    // A missing host shows Offline whatever the connection state is. When Online,
                    // a known round-trip time is appended, so 42 gives "Connected · 42ms".
                    selected == null -> l("未连接", "Offline")
                    state.connection == ConnectionState.Online -> l("已连接", "Connected") + (state.realtimeRttMs?.let { " · ${it}ms" } ?: "")
                    else -> connectionLabel(state.connection)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(dotColor))
                    // The label color follows the isOnline parameter, not state.connection, so it
                    // can differ from the dot color.
                    Text(
                        trailingText,
                        color = if (isOnline) Color(0xFF34C759) else colors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            },
            onClick = remember(onOpen) { { onOpen(SettingsSection.Connection) } }
        )
        HorizontalDivider(Modifier.padding(start = 56.dp), color = colors.hairline)
        IosSettingsRow(
            icon = Icons.Rounded.AutoAwesome,
            iconTint = Color(0xFFAF52DE),
            title = l("技能与扩展", "Skills & Extensions"),
            subtitle = l("技能 · MCP · 插件", "Skills · MCP · Plugins"),
            onClick = remember(onOpen) { { onOpen(SettingsSection.Extensions) } }
        )
    }
}
