/*
 * Turns the update state into a short status value for one settings row. The `when` takes the
 * first case that matches, so a running check beats a download, and a download beats a known
 * release. Any other state reads as up to date. The subtitle appears only when the desktop
 * protocol string is not blank, and taps go straight to the caller.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.l
import dev.qualatia.companion.app.update.ApkDownloadState
import dev.qualatia.companion.app.update.AppUpdateUiState

/**
 * The hub's version update row: the update status as its value (a red pill when a release is
 * waiting) and the desktop's protocol as its subtitle. A tap goes to onClick.
 */
@Composable
fun SettingsVersionUpdateRow(state: AppUpdateUiState, hostProtocol: String, onClick: () -> Unit) {
    val colors = QualatiaTheme.colors
    val download = state.downloadState
    IosSettingsRow(
        icon = Icons.Rounded.SystemUpdate,
        iconTint = Color(0xFF34C759),
        title = l("版本更新", "Software Update"),
        subtitle = hostProtocol.takeIf { it.isNotBlank() }?.let { l("桌面端协议 ", "Desktop protocol ") + it },
        value = {
            when {
                // Checking is tested first, so if a download runs while a check is under way, the
                // row still shows the checking text.
                state.checking -> Text(l("检查中…", "Checking…"), color = colors.textSecondary, fontSize = 13.sp)
                // Progress is scaled by 100 and truncated, not rounded: a progress of 0.456 shows
                // as 45%.
                download is ApkDownloadState.Downloading ->
                    Text(l("下载中 ", "Downloading ") + "${(download.progress * 100).toInt()}%", color = colors.textSecondary, fontSize = 13.sp)
                // Needs both hasUpdate and a non-null release. If the flag is set but the release
                // is null, the row falls through to the up-to-date text.
                state.hasUpdate && state.release != null -> Text(
                    "v${state.release.version}",
                    modifier = Modifier.clip(CircleShape).background(Color(0xFFFF3B30)).padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                else -> Text(l("已是最新", "Up to date"), color = colors.textSecondary, fontSize = 13.sp)
            }
        },
        onClick = onClick,
    )
}
