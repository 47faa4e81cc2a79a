/*
 * Tests the in-app update against UpdateServerStub. One test walks the settings screen from the
 * update row through the notification, the unknown-sources permission and the install intent. The
 * others call AppUpdateManager directly to fix which releases count as newer, when the update
 * dialog shows, and that a mismatched download is refused. Each test publishes its release with
 * setRelease, and check waits until the manager stops checking before anything is asserted.
 */
package dev.qualatia.companion.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.update.ApkDownloadState
import dev.qualatia.companion.app.update.AppUpdateManager
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** In-app update (U1) from the settings tab, and AppUpdateManager's rules against the update server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppUpdateTest {
    @get:Rule val app = AppHarness()

    /**
     * The bytes are random, so the file handed to the installer can only match them by being the
     * served copy.
     */
    private val apk = Random.nextBytes(8192)

    @Test
    fun theUpdateRowFindsDownloadsVerifiesAndInstallsTheRelease() {
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.launchPaired()
        app.until { app.model.state.value.connection == ConnectionState.Online }
        app.updates.setRelease("0.6.0", 24, apk, changelog = "更快的同步")
        app.untilShown("设置")
        app.compose.onAllNodesWithText("设置").onFirst().performClick()
        app.untilShown("个人名片")
        app.compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("版本更新"))
        app.compose.onNodeWithText("版本更新").performClick()
        app.untilShown("发现新版本 v0.6.0")
        // The check posts exactly one notification, titled with the new version.
        val notification = shadowOf(app.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("发现 Dimo 新版本 v0.6.0", notification.extras.getString(Notification.EXTRA_TITLE))
        app.compose.onNodeWithText("立即更新").performClick()
        // Not yet allowed to install apps: the system page for that permission opens.
        val allow = startedActivity { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals("package:${app.app.packageName}", allow.dataString)
        shadowOf(app.app.packageManager).setCanRequestPackageInstalls(true)
        app.compose.onNodeWithText("授权并安装").performClick()
        val install = startedActivity { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent points at the file provider's copy, whose name is built from version
        // 0.6.0 and build 24.
        assertEquals("content://${app.app.packageName}.fileprovider/updates/qualatia-0.6.0-b24.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Read back through the content resolver, the file equals the served bytes.
        assertArrayEquals(apk, app.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun aReleaseIsNewerByItsBuildOrByItsVersionAtTheSameBuild() {
        val manager = AppUpdateManager.getInstance(app.app)
        // A release at 0.5.0 build 23 is not an update, and a manual check reports the app as
        // current. 0.5.1 at the same build counts as newer, and so does 0.4.0 with the higher
        // build 24.
        app.updates.setRelease("0.5.0", 23, apk)
        check(manager, manual = true)
        assertFalse(manager.state.value.hasUpdate)
        assertEquals("当前已是最新版本 v0.5.0", manager.state.value.statusToast)
        app.updates.setRelease("0.5.1", 23, apk)
        check(manager)
        assertTrue(manager.state.value.hasUpdate)
        app.updates.setRelease("0.4.0", 24, apk)
        check(manager)
        assertTrue(manager.state.value.hasUpdate)
    }

    @Test
    fun aDismissedReleaseStaysClosedUnlessItIsForced() {
        val manager = AppUpdateManager.getInstance(app.app)
        app.updates.setRelease("0.6.0", 24, apk)
        // A background check finds the release without opening the dialog, while a foreground
        // check opens it.
        check(manager, fromBackground = true)
        assertFalse(manager.state.value.dialogVisible)
        check(manager)
        assertTrue(manager.state.value.dialogVisible)
        manager.dismissDialog()
        // Once dismissed, the same release does not reopen the dialog on a later check, but
        // openUpdateDialog does.
        check(manager)
        assertFalse(manager.state.value.dialogVisible)
        manager.openUpdateDialog()
        assertTrue(manager.state.value.dialogVisible)
        manager.dismissDialog()
        // With forceUpdate the dialog opens again, and dismissDialog leaves it shown.
        app.updates.setRelease("0.6.0", 24, apk, forceUpdate = true)
        check(manager)
        assertTrue(manager.state.value.dialogVisible)
        manager.dismissDialog()
        assertTrue(manager.state.value.dialogVisible)
    }

    @Test
    fun anApkWhoseSha256DiffersFromTheReleaseIsRefused() {
        val manager = AppUpdateManager.getInstance(app.app)
        shadowOf(app.app.packageManager).setCanRequestPackageInstalls(true)
        app.updates.setRelease("0.6.0", 24, apk)
        check(manager)
        // The server now serves other bytes under the release it announced.
        app.updates.setRelease("0.6.0", 24, Random.nextBytes(8192))
        manager.startDownloadAndInstall()
        app.until { manager.state.value.downloadState is ApkDownloadState.Error }
        assertEquals("安装包完整性校验未通过，请重新下载", (manager.state.value.downloadState as ApkDownloadState.Error).message)
        // The refused file is removed from the updates cache, and no install activity is started.
        assertTrue(File(app.app.cacheDir, "updates").list()!!.isEmpty())
        assertEquals(null, shadowOf(app.app).nextStartedActivity)
    }

    private fun check(manager: AppUpdateManager, manual: Boolean = false, fromBackground: Boolean = false) {
        manager.checkForUpdate(manual, fromBackground)
        app.until { !manager.state.value.checking }
    }

    /** The next activity the app started that matches [match], skipping the others. */
    private fun startedActivity(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        // Drains the queue of started activities until one matches or the queue is empty, dropping
        // the intents passed over. If none match, the app keeps stepping until one is started or
        // the wait times out.
        app.until { generateSequence { shadowOf(app.app).nextStartedActivity }.firstOrNull(match)?.also { found = it } != null }
        return found!!
    }
}
