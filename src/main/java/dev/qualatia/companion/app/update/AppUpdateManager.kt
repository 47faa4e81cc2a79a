/*
 * Checks a release endpoint for a newer Android build, downloads the APK into the cache, verifies
 * its SHA-256 and hands it to the system package installer, reporting every step through one
 * StateFlow of AppUpdateUiState. A single instance holds the coroutine scope, the HTTP client and
 * SharedPreferences, which remember which release the user dismissed and which one was already
 * notified. Control flows from checkIfDue or checkForUpdate, which fill in the release, to
 * startDownloadAndInstall, which moves downloadState through Downloading, ReadyToInstall or
 * PendingInstallPermission, or Error. onActivityResumed picks the flow up again after the user
 * returns from the install-permission settings screen.
 */
package dev.qualatia.companion.app.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import dev.qualatia.companion.app.MainActivity
import dev.qualatia.companion.app.R
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 核心更新检查 + 应用内下载 + 系统安装包拉起引擎。
 *
 * 设计要点：
 * - 单例持有应用级协程作用域与 OkHttp 客户端
 * - 真正下载到 cacheDir/updates/，整包 SHA-256 校验后再触发安装
 * - 通过 FileProvider 交给系统安装器
 * - 用户点“安装”时若尚未授权，按需引导开启“安装未知应用”
 */
class AppUpdateManager private constructor(private val appContext: Context) {

    /**
     * Stores the dismissed release key and the notified release key, so both choices survive
     * process restarts.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps a failed check or download from cancelling the other coroutines, and
     * Main.immediate lets state updates run on the main thread without an extra dispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Holds the running download so a second tap cannot start a parallel download of the same APK.
     */
    private var downloadJob: Job? = null
    /**
     * Kept only in memory and starting at 0, so the first automatic check after process start
     * always runs.
     */
    private var lastAutoCheckMs: Long = 0L

    /**
     * The read timeout applies to each socket read rather than to the whole download, so large
     * APKs on slow links are not cut off just for taking long overall.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow(AppUpdateUiState())
    val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()

    init {
        ensureNotificationChannel()
        // 清理残留的 .part 文件与构建号不高于当前版本的旧 APK 缓存
        scope.launch(Dispatchers.IO) { cleanupInstalledOrObsoleteApks() }
    }

    /**
     * Throttles automatic checks: background calls need 1,800,000 ms (30 min) since the last
     * attempt and foreground calls need 600,000 ms (10 min). The timestamp is set before the
     * request, so a failed check still waits out the interval.
     */
    fun checkIfDue(fromBackground: Boolean = false) {
        val now = System.currentTimeMillis()
        val interval =
            if (fromBackground) BACKGROUND_CHECK_INTERVAL_MS
            else FOREGROUND_CHECK_INTERVAL_MS
        if (now - lastAutoCheckMs < interval) return
        lastAutoCheckMs = now
        checkForUpdate(manual = false, fromBackground = fromBackground)
    }

    /**
     * @param manual true：用户主动触发；有更新时弹出更新弹层，无更新或检查失败时给出 toast 反馈。
     */
    fun checkForUpdate(
        manual: Boolean = false,
        fromBackground: Boolean = false,
    ) {
        // The checking flag keeps overlapping calls from starting a second request while one is in
        // flight.
        if (_state.value.checking) return
        _state.update { it.copy(checking = true, statusToast = null) }
        scope.launch {
            // The network call runs on IO; the result handling below runs back on the main
            // dispatcher.
            val result = withContext(Dispatchers.IO) { fetchLatestAndroidRelease() }
            result.onSuccess { (release, hasUpdate) ->
                if (release != null && hasUpdate && release.apkUrl.isNotBlank()) {
                    val dismissedKey = prefs.getString(KEY_DISMISSED_RELEASE, "").orEmpty()
                    // A background check never opens the dialog. Otherwise it opens when the check
                    // is manual, when the update is forced, or when this release is not the one
                    // the user dismissed earlier.
                    val autoOpenDialog = !fromBackground && (manual || release.forceUpdate || dismissedKey != release.releaseKey)
                    _state.update {
                        it.copy(
                            checking = false,
                            release = release,
                            hasUpdate = true,
                            dialogVisible = it.dialogVisible || autoOpenDialog,
                        )
                    }
                    // A background check passes forceNotify=true, while a foreground check still
                    // posts the notification once per release.
                    maybePostUpdateNotification(release, forceNotify = fromBackground)
                } else {
                    // 手动检查到底没有可用更新时给出明确反馈（考虑云端 buildNumber <= 当前版本、或已是最新 / 服务侧 hasUpdate=false）
                    _state.update {
                        it.copy(
                            checking = false,
                            release = release,
                            hasUpdate = false,
                            dialogVisible = false,
                            statusToast = if (manual) "当前已是最新版本 v0.5.0" else null,
                        )
                    }
                }
            }.onFailure {
                // Only manual checks surface failures; automatic ones fail silently and keep the
                // previous release and hasUpdate values.
                _state.update {
                    it.copy(
                        checking = false,
                        statusToast = if (manual) "检查更新失败，请稍后重试" else null,
                    )
                }
            }
        }
    }

    /**
     * Reuses a known update if one is cached; otherwise runs a manual check, which opens the
     * dialog itself when an update is found.
     */
    fun openUpdateDialog() {
        val release = _state.value.release
        if (_state.value.hasUpdate && release != null) {
            _state.update { it.copy(dialogVisible = true) }
        } else {
            checkForUpdate(manual = true)
        }
    }

    fun dismissDialog() {
        val release = _state.value.release
        // A forced update cannot be dismissed, and its key is never stored as dismissed.
        if (release != null && release.forceUpdate) return
        if (release != null) {
            // Recording the key stops later automatic checks from reopening the dialog for this
            // same release.
            prefs.edit().putString(KEY_DISMISSED_RELEASE, release.releaseKey).apply()
        }
        _state.update { it.copy(dialogVisible = false) }
    }

    /**
     * Called by the UI after showing statusToast, so the same message is not shown twice.
     */
    fun consumeStatusToast() {
        _state.update { it.copy(statusToast = null) }
    }

    /**
     * 开始下载，或对已下载好的安装包继续安装流程。
     */
    fun startDownloadAndInstall() {
        val release = _state.value.release ?: return
        val activeJob = downloadJob
        // An active download ignores repeated taps; a finished or failed job lets a new attempt
        // start.
        if (activeJob?.isActive == true) return

        val current = _state.value.downloadState
        // An already-downloaded APK still on disk goes straight to installation without
        // downloading again.
        if (current is ApkDownloadState.ReadyToInstall && current.apkFile.exists()) {
            installOrRequestPermission(current.apkFile)
            return
        }
        if (current is ApkDownloadState.PendingInstallPermission && current.apkFile.exists()) {
            installOrRequestPermission(current.apkFile)
            return
        }

        downloadJob = scope.launch {
            // Resets progress to zero before the IO work starts, so the UI shows the download at
            // once.
            _state.update { it.copy(downloadState = ApkDownloadState.Downloading(0, release.apkSize, 0f)) }
            val outcome = withContext(Dispatchers.IO) {
                downloadAndVerifyApk(
                    release = release,
                    onProgress = { downloaded, total ->
                        val ratio = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
                        _state.update {
                            // Called from the IO thread; MutableStateFlow.update applies the
                            // change atomically.
                            it.copy(downloadState = ApkDownloadState.Downloading(downloaded, total, ratio))
                        }
                    },
                )
            }
            outcome.fold(
                onSuccess = { apkFile ->
                    installOrRequestPermission(apkFile)
                },
                onFailure = { error ->
                    _state.update {
                        // Blank or missing exception messages fall back to a generic download
                        // failure message.
                        it.copy(downloadState = ApkDownloadState.Error(error.message?.takeIf { msg -> msg.isNotBlank() } ?: "安装包下载失败，请重试"))
                    }
                },
            )
        }
    }

    /**
     * Activity onResume 时调用：如果已经在 PendingInstallPermission 状态且用户授权了
     * “安装未知应用”，自动续拉起系统安装器。
     */
    fun onActivityResumed() {
        // Only the PendingInstallPermission state is resumed, and only when the file still exists
        // and the permission is now granted.
        val current = _state.value.downloadState
        if (current is ApkDownloadState.PendingInstallPermission &&
            current.apkFile.exists() &&
            canInstallPackages()
        ) {
            launchSystemInstaller(current.apkFile)
        }
    }

    private fun installOrRequestPermission(apkFile: File) {
        if (!canInstallPackages()) {
            // The state is set before opening settings so that onActivityResumed can resume
            // installation when the user comes back.
            _state.update { it.copy(downloadState = ApkDownloadState.PendingInstallPermission(apkFile)) }
            runCatching {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${appContext.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(intent)
            }.onFailure {
                _state.update {
                    it.copy(
                        downloadState = ApkDownloadState.Error("无法打开安装未知应用授权设置，请在系统设置中手动开启"),
                    )
                }
            }
            return
        }
        launchSystemInstaller(apkFile)
    }

    private fun launchSystemInstaller(apkFile: File) {
        // Setting ReadyToInstall first lets a later startDownloadAndInstall relaunch the
        // installer, for example if the user cancelled it, without downloading again.
        _state.update { it.copy(downloadState = ApkDownloadState.ReadyToInstall(apkFile)) }
        runCatching {
            // The authority must match a FileProvider declared in the manifest, otherwise
            // getUriForFile throws and the Error state below is set.
            val uri = FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.fileprovider",
                apkFile,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Gives the installer temporary read access to the content URI, since it cannot
                // read this app's cache directory directly.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(intent)
        }.onFailure {
            _state.update {
                it.copy(downloadState = ApkDownloadState.Error("无法调起系统安装器，请重试"))
            }
        }
    }

    private fun canInstallPackages(): Boolean = appContext.packageManager.canRequestPackageInstalls()

    private fun downloadAndVerifyApk(
        release: MobileReleaseInfo,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<File> = runCatching {
        // Returns the verified APK as a Result. Any thrown exception, including those from
        // error(), becomes a failure whose message ends up in the Error state.
        val updatesDir = File(appContext.cacheDir, "updates").apply { mkdirs() }
        // Example: version "1.2 beta/x" with build 30 becomes qualatia-1.2_beta_x-b30.apk, so the
        // name holds only safe file characters.
        val safeVersion = release.version.replace(Regex("[^0-9A-Za-z._-]"), "_")
        val targetFile = File(updatesDir, "qualatia-$safeVersion-b${release.buildNumber}.apk")

        // Files of 1024 bytes or less are treated as broken and downloaded again. A release
        // without a hash reuses any larger file unchecked.
        if (targetFile.exists() && targetFile.length() > 1024L) {
            // 已下载过且大小合理：再次校验哈希（如果服务端提供了哈希），校验通过直接复用
            if (release.apkSha256.isBlank() || sha256File(targetFile).equals(release.apkSha256, ignoreCase = true)) {
                onProgress(targetFile.length(), targetFile.length())
                return@runCatching targetFile
            }
            targetFile.delete()
        }

        // Writing to a .part file means an interrupted download never leaves a truncated file
        // under the final name.
        val tempFile = File(updatesDir, "${targetFile.name}.part")
        if (tempFile.exists()) tempFile.delete()

        val request = Request.Builder().url(release.apkUrl).get().build()
        var downloaded = 0L
        var total = release.apkSize

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                error("下载请求失败（HTTP ${response.code}）")
            }
            val body = response.body ?: error("服务器返回空安装包")
            // contentLength is -1 when the server does not send a length, in which case the size
            // from the release metadata is used.
            total = body.contentLength().takeIf { it > 0 } ?: release.apkSize
            // The hash is computed while streaming, so the file does not need a second read after
            // the download.
            val digest = MessageDigest.getInstance("SHA-256")
            body.byteStream().use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var lastReport = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read
                        val nowMs = System.currentTimeMillis()
                        // Progress is reported at most every 60 ms to limit state emissions on
                        // fast connections.
                        if (nowMs - lastReport >= 60L) {
                            onProgress(downloaded, total)
                            lastReport = nowMs
                        }
                    }
                    output.flush()
                }
            }
            // 最后一帧进度
            onProgress(downloaded, total)
            // Lowercase two-digit hex per byte; the comparison ignores case, so an uppercase hash
            // from the server still matches.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            // With no hash from the server the download is accepted without an integrity check.
            if (release.apkSha256.isNotBlank() && !sha.equals(release.apkSha256, ignoreCase = true)) {
                tempFile.delete()
                error("安装包完整性校验未通过，请重新下载")
            }
        }

        if (targetFile.exists()) targetFile.delete()
        // renameTo can fail, for example when the target cannot be replaced, so a copy followed by
        // delete is used as a fallback.
        if (!tempFile.renameTo(targetFile)) {
            tempFile.copyTo(targetFile, overwrite = true)
            tempFile.delete()
        }
        targetFile
    }

    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            var read: Int
            // The loop ends when read returns -1 at end of stream.
            while (input.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * 调用 /api/mobile/releases/latest 拿最新 Android 安装包信息。
     * 返回 (release, hasUpdate)：hasUpdate 要求服务端 hasUpdate 为真且本地版本比较通过。
     */
    private fun fetchLatestAndroidRelease(): Result<Pair<MobileReleaseInfo?, Boolean>> = runCatching {
        // The query sends the fixed version 0.5.0 and build 23. The same values are compared
        // locally below and in the cache cleanup.
        val url = "${QualaTiaAccountRepository.SITE_BASE_URL}/api/mobile/releases/latest" +
            "?platform=android&version=${Uri.encode("0.5.0")}&build=23"
        val request = Request.Builder().url(url).header("Accept", "application/json").get().build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            val body = response.body?.string().orEmpty()
            val json = JSONObject(body)
            val serverHasUpdate = json.optBoolean("hasUpdate", false)
            // A response without a release object yields (null, false), which checkForUpdate
            // treats as no update.
            val releaseJson = json.optJSONObject("release") ?: return@use null to false

            val release = MobileReleaseInfo(
                id = releaseJson.optString("id", ""),
                version = releaseJson.optString("version", ""),
                buildNumber = releaseJson.optInt("buildNumber", 0),
                changelog = releaseJson.optString("changelog", ""),
                forceUpdate = releaseJson.optBoolean("forceUpdate", false),
                publishedAt = releaseJson.optString("publishedAt", ""),
                apkUrl = releaseJson.optString("apkUrl", ""),
                apkSize = releaseJson.optLong("apkSize", 0L),
                apkSha256 = releaseJson.optString("apkSha256", ""),
            )

            // 本地再做一次版本比较：
            // - 云端 buildNumber 高于当前构建号，视为有更新
            // - buildNumber 与当前相同但版本号更高，也视为有更新
            val buildLooksValid = release.buildNumber > 23
            // Example: server build 23 with version "0.5.1" compares greater than "0.5.0", so it
            // counts as an update; build 24 counts regardless of version.
            val versionBumped = release.buildNumber == 23 &&
                compareSemver(release.version, "0.5.0") > 0

            // Both the server's hasUpdate and the local comparison must agree before an update is
            // reported.
            release to (serverHasUpdate && (buildLooksValid || versionBumped))
        }
    }

    private fun compareSemver(a: String, b: String): Int {
        // Drops a leading "v" and any "-suffix"; non-numeric parts count as 0. Example:
        // "v1.2.3-beta" gives [1, 2, 3].
        fun parts(s: String): List<Int> = s.trim().removePrefix("v").split("-")[0].split(".").map { it.toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        // Pads to at least three parts, so "1.2" equals "1.2.0" and compares below "1.2.1".
        val max = maxOf(pa.size, pb.size, 3)
        for (i in 0 until max) {
            val ai = pa.getOrElse(i) { 0 }
            val bi = pb.getOrElse(i) { 0 }
            if (ai != bi) return ai.compareTo(bi)
        }
        return 0
    }

    private fun cleanupInstalledOrObsoleteApks() {
        val updatesDir = File(appContext.cacheDir, "updates")
        if (!updatesDir.exists()) return
        // Reads the build number from the -bN.apk suffix written by downloadAndVerifyApk. Files
        // without this suffix are left alone.
        val regex = Regex("-b(\\d+)\\.apk$")
        updatesDir.listFiles()?.forEach { file ->
            if (file.name.endsWith(".part")) {
                file.delete()
                return@forEach
            }
            val buildNumber = regex.find(file.name)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: return@forEach
            // 构建号不高于当前版本的安装包都删掉
            if (buildNumber <= 23) {
                file.delete()
            }
        }
    }

    private fun ensureNotificationChannel() {
        // Creating a channel with an existing ID again does not fail, so this runs safely on every
        // construction.
        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            UPDATE_CHANNEL_ID,
            "版本更新提醒",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "当 Dimo 发布新版本时推送更新日志与一键安装提醒"
        }
        manager.createNotificationChannel(channel)
    }

    private fun maybePostUpdateNotification(release: MobileReleaseInfo, forceNotify: Boolean) {
        val notified = prefs.getString(KEY_NOTIFIED_RELEASE, "").orEmpty()
        if (!forceNotify && notified == release.releaseKey) return
        if (notified == release.releaseKey) return
        // Without the runtime notification permission on Android 13+, nothing is posted and the
        // key is not stored, so a later check tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The key is saved before notify, so a failing notify still counts as notified for this
        // release.
        prefs.edit().putString(KEY_NOTIFIED_RELEASE, release.releaseKey).apply()

        val intent = Intent(appContext, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity instead of
            // stacking a new one; the extra asks it to open the update dialog.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_UPDATE_DIALOG, true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier pending intent with the same
        // request code.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            UPDATE_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Example: a changelog of "\n- fix A\n- fix B\n- fix C\n- fix D" becomes its first three
        // non-blank trimmed lines; an empty changelog uses the default text.
        val brief = release.changelog
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(3)
            .joinToString("\n")
            .ifBlank { "点击查看更新日志并一键覆盖安装新版本" }

        val notification = NotificationCompat.Builder(appContext, UPDATE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle("发现 Dimo 新版本 v${release.version}")
            .setContentText(brief.lines().first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(brief))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // runCatching keeps a failing notify from crashing the check coroutine.
        runCatching { NotificationManagerCompat.from(appContext).notify(UPDATE_NOTIFICATION_ID, notification) }
    }

    companion object {
        private const val BACKGROUND_CHECK_INTERVAL_MS = 1_800_000L
        const val EXTRA_OPEN_UPDATE_DIALOG = "qualatia_open_update_dialog"
        private const val FOREGROUND_CHECK_INTERVAL_MS = 600_000L
        private const val KEY_DISMISSED_RELEASE = "dismissed_release_key"
        private const val KEY_NOTIFIED_RELEASE = "notified_release_key"
        private const val PREFS_NAME = "qualatia.app.update"
        private const val UPDATE_CHANNEL_ID = "qualatia-app-updates"
        private const val UPDATE_NOTIFICATION_ID = 9401

        @Volatile
        private var instance: AppUpdateManager? = null

        /**
         * Double-checked locking on a volatile field creates one instance per process. It stores
         * the application context so that no Activity is kept alive.
         */
        fun getInstance(context: Context): AppUpdateManager = instance ?: synchronized(this) {
            instance ?: AppUpdateManager(context.applicationContext).also { instance = it }
        }
    }
}
