/*
 * Holds everything the update screen shows: installed version, check outcome, selected release,
 * dialog visibility and download state.
 */
package dev.qualatia.companion.app.update

/**
 * Defaults describe the state before any check: no release, dialog hidden, download idle, no
 * status text.
 */
data class AppUpdateUiState(
    val currentVersionName: String = "0.5.0",
    val currentVersionCode: Int = 23,
    val checking: Boolean = false,
    val hasUpdate: Boolean = false,
    val release: MobileReleaseInfo? = null,
    val dialogVisible: Boolean = false,
    val downloadState: ApkDownloadState = ApkDownloadState.Idle,
    val statusToast: String? = null,
)
