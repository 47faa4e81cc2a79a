package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import dev.qualatia.companion.app.ui.theme.l
import dev.qualatia.companion.app.update.ApkDownloadState
import dev.qualatia.companion.app.update.AppUpdateUiState

/**
 * The About card's update button. Its label follows the check and the download; it spins while a
 * check runs, and a tap goes to onClick.
 */
@Composable
fun AboutUpdateActionButton(updateState: AppUpdateUiState, onClick: () -> Unit) {
    val download = updateState.downloadState
    val label = when {
        updateState.checking -> l("正在检查更新…", "Checking for updates…")
        download is ApkDownloadState.Downloading -> l("下载中 ", "Downloading ") + "${(download.progress * 100).toInt()}%"
        download is ApkDownloadState.ReadyToInstall -> l("安装新版本", "Install update")
        download is ApkDownloadState.PendingInstallPermission -> l("授权后安装", "Allow and install")
        download is ApkDownloadState.Error -> l("重新下载更新", "Retry update")
        updateState.hasUpdate && updateState.release != null -> l("更新到 v", "Update to v") + updateState.release.version
        else -> l("检查更新", "Check for updates")
    }
    PrimaryButton(text = label, onClick = onClick, loading = updateState.checking)
}
