/*
 * Renders one AppUpdateUiState snapshot and nothing at all unless the dialog is flagged visible
 * and a release is present. The download state chooses the confirm label, whether both buttons are
 * enabled, and the extra line under the changelog. The confirm button always calls onUpdate,
 * whatever the state, so the caller must pick the action. Dismissal is blocked while a download
 * runs or when the release forces the update.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.update.ApkDownloadState
import dev.qualatia.companion.app.update.AppUpdateUiState

/**
 * The in-app update dialog of AppUpdateManager's state: version, changelog and the download's
 * progress, with one button that downloads, installs or asks again for the install permission.
 * A forced update has no "later" button and cannot be dismissed from outside.
 */
@Composable
fun AppUpdateDialog(
    state: AppUpdateUiState,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val release = state.release
    // Both conditions are checked here, so the code below can use release without null checks.
    if (!state.dialogVisible || release == null) return
    val colors = QualatiaTheme.colors
    val download = state.downloadState
    // While true, both buttons are disabled and outside taps are ignored, so a download in
    // progress cannot be left or restarted from the dialog.
    val downloading = download is ApkDownloadState.Downloading
    // Back presses and outside taps close the dialog only for a release that is not forced, and
    // only when nothing is downloading.
    AlertDialog(
        onDismissRequest = { if (!release.forceUpdate && !downloading) onDismiss() },
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = !downloading) {
                // The progress fraction is truncated, e.g. 0.427 becomes "42%". The when is
                // exhaustive, so a new download state needs a label here.
                Text(
                    when (download) {
                        is ApkDownloadState.Downloading -> "下载中 ${(download.progress * 100).toInt()}%"
                        is ApkDownloadState.ReadyToInstall -> "安装"
                        is ApkDownloadState.PendingInstallPermission -> "授权并安装"
                        is ApkDownloadState.Error -> "重试"
                        // Idle is an object, so it is matched by value rather than with is.
                        ApkDownloadState.Idle -> "立即更新"
                    },
                    color = colors.accent,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        dismissButton = if (release.forceUpdate) null else {
            {
                // The "later" button follows the same rule as the confirm button, so it is
                // disabled during a download.
                TextButton(onClick = onDismiss, enabled = !downloading) {
                    Text("稍后", color = colors.textSecondary)
                }
            }
        },
        title = {
            Text(
                "发现新版本 v" + release.version,
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The installed version is shown under the title, so the two version numbers can
                // be compared.
                Text(
                    "当前版本 v" + state.currentVersionName,
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                )
                // A blank changelog is left out rather than drawn as an empty gap.
                if (release.changelog.isNotBlank()) {
                    // Capped at 240dp and scrollable, so a long changelog scrolls inside the
                    // dialog instead of pushing the buttons off screen.
                    Text(
                        release.changelog,
                        modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()),
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
                // Idle and ReadyToInstall add nothing here. The progress bar reads progress
                // through a lambda on each draw.
                when (download) {
                    is ApkDownloadState.Downloading -> LinearProgressIndicator(
                        progress = { download.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.accent,
                        trackColor = colors.stroke,
                    )
                    is ApkDownloadState.PendingInstallPermission -> Text(
                        "请允许安装未知应用后返回继续安装",
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                    )
                    is ApkDownloadState.Error -> Text(download.message, color = colors.danger, fontSize = 13.sp)
                    else -> Unit
                }
            }
        },
        containerColor = colors.card,
    )
}
