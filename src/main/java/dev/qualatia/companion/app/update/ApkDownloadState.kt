/*
 * Closed set of states for an APK download: idle, in progress, a file ready or awaiting install
 * permission, or a failure message.
 */
package dev.qualatia.companion.app.update

import java.io.File

sealed interface ApkDownloadState {
    data object Idle : ApkDownloadState

    /**
     * Progress is stored beside the byte counts and is not derived from them here, so callers must
     * keep the two consistent.
     */
    data class Downloading(
        val downloadedBytes: Long,
        val totalBytes: Long,
        val progress: Float,
    ) : ApkDownloadState

    data class ReadyToInstall(val apkFile: File) : ApkDownloadState

    data class PendingInstallPermission(val apkFile: File) : ApkDownloadState

    data class Error(val message: String) : ApkDownloadState
}
