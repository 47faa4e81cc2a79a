/*
 * Exercises how the app is entered and what it lays over other screens. The cases cover the first
 * launch with sign-in and desktop connection, a pairing link, notification taps and action
 * buttons, the update dialog and its notification, the monitor service, and the overlay toast.
 * Notification tests grant the post permission and move the activity to CREATED. They then take
 * the posted notification from Robolectric's notification manager shadow and hand its saved intent
 * to the activity through deliver. The helpers at the bottom are internal, so other tests in the
 * package can use them too.
 */
package dev.qualatia.companion.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.monitor.CompanionMonitorService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** The entry points (E1-E7): the launch, links and notification intents, the shell's overlays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    @get:Rule val app = AppHarness()

    @Test
    fun theLaunchAsksForTheAccountThenTheNotConnectedGateConnectsADesktopAndShowsItsCode() {
        // An account with nothing linked yet, signed in through the form below.
        app.site.addAccount("ann@example.com", "pw-123456")
        app.launch()
        // Launching starts the monitor service, which Robolectric records as the next started
        // service.
        assertEquals(CompanionMonitorService::class.java.name, shadowOf(app.app).nextStartedService.component?.className)
        app.untilShown("欢迎回来")
        signIn(app, "ann@example.com", "pw-123456")
        app.untilShown("未连接电脑")
        assertTrue(app.model.state.value.accountSignedIn)
        // C8: with no desktop on the account the gate's button opens the sheet with the desktop on this Wi-Fi.
        app.compose.onNodeWithText("连接电脑").performClick()
        app.untilShown("Studio")
        app.compose.onNodeWithText("Studio").performClick()
        // The connect request reaches the host only after the sheet tap; untilFound polls for it,
        // and approving it on the host completes the connection.
        val request = app.untilFound { app.host.pendingConnectRequests().firstOrNull() }
        app.host.approve(request.id)
        // C10: the capsule shows the code the desktop showed; a tap closes it.
        app.untilShown("连接码 ${request.sasCode}")
        app.compose.onNodeWithText("已连接 Studio").performClick()
        app.run(100)
        // After the tap, no node carries the code.
        assertTrue(app.compose.onAllNodesWithText("连接码 ${request.sasCode}").fetchSemanticsNodes().isEmpty())
        assertEquals(ConnectionState.Online, app.model.state.value.connection)
    }

    @Test
    fun aPairingLinkPairsOnceAndTheSameIntentAgainDoesNothing() {
        // The invitation text becomes the link's data URI, aimed at MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.host.createInvitation().text), app.app, MainActivity::class.java)
        val scenario = app.launch(link)
        app.until { app.model.state.value.connection == ConnectionState.Online }
        assertEquals(1, app.host.devices().size)
        // Delivering the same intent a second time must not pair another device or set an error;
        // after running on, the host still lists one device.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
        app.run(1_000)
        assertNull(app.model.state.value.error)
        assertEquals(1, app.host.devices().size)
        assertEquals(ConnectionState.Online, app.model.state.value.connection)
        // Closing the last screen clears its model, which closes its event socket.
        scenario.close()
        app.until { app.host.openSockets().isEmpty() }
    }

    @Test
    fun aNotificationOpensItsConversation() {
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = app.launchPaired()
        // Alerts are muted while the app is in front (the default): the question comes in the background.
        scenario.moveToState(Lifecycle.State.CREATED)
        val id = app.startTask("tea or coffee?")
        val alert = app.untilFound { app.notifications().firstOrNull { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().contains("等待你的回答") } }
        // Moves to the conversation list first, so the Timeline route afterwards can only come
        // from the delivered intent.
        app.model.go(Route.Conversations)
        scenario.deliver(shadowOf(alert.contentIntent).savedIntent)
        // The intent carries the conversation's id, and the route opens straight on it.
        assertEquals(Route.Timeline(id), app.model.state.value.route)
        app.until { app.model.state.value.timeline?.pendingQuestion?.prompt == "tea or coffee?" }
        // The app left in the background is closed: its screens would not settle for the test rule.
        scenario.close()
    }

    @Test
    fun aNotificationButtonAllowsTheCommandWithoutOpeningTheApp() {
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = app.launchPaired()
        scenario.moveToState(Lifecycle.State.CREATED)
        app.startTask("run `touch e4.txt`")
        // Finds the notification that carries the 允许本次 action and delivers that action's intent;
        // the file appearing on disk shows the command ran.
        val alert = app.untilFound { app.notifications().firstOrNull { it.actions?.any { a -> a.title == "允许本次" } == true } }
        scenario.deliver(shadowOf(alert.actions.first { it.title == "允许本次" }.actionIntent).savedIntent)
        app.until { File(app.projectDir, "e4.txt").exists() }
        // Once answered, no notification still offers the action.
        assertTrue(app.notifications().none { it.actions?.any { a -> a.title == "允许本次" } == true })
        scenario.close()
    }

    @Test
    fun theUpdateNotificationReopensTheDismissedUpdateDialog() {
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A newer release with a changelog, so the launch shows the update dialog.
        app.updates.setRelease("0.6.0", 24, ByteArray(64) { it.toByte() }, changelog = "Faster sync")
        val scenario = app.launch()
        app.untilShown("发现新版本 v0.6.0")
        // Dismissing with 稍后 hides the dialog. The notification posted for the release then brings
        // the dialog back when its intent is delivered.
        app.compose.onNodeWithText("稍后").performClick()
        app.until { app.compose.onAllNodesWithText("发现新版本 v0.6.0").fetchSemanticsNodes().isEmpty() }
        val update = app.untilFound { app.notifications().firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "发现 Dimo 新版本 v0.6.0" } }
        scenario.deliver(shadowOf(update.contentIntent).savedIntent)
        app.untilShown("发现新版本 v0.6.0")
    }

    @Test
    fun theMonitorServiceRunsInTheForegroundAndPostsAnUpdateFoundInTheBackground() {
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.updates.setRelease("0.6.0", 24, ByteArray(64) { it.toByte() })
        // Builds the service on its own, without the activity; create() puts it in the foreground
        // with its notification.
        val controller = Robolectric.buildService(CompanionMonitorService::class.java).create()
        val service = controller.get()
        assertEquals("Dimo 后台守护中", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        app.run(200)
        // No update notification yet in the first moments.
        assertTrue(app.notifications().none { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().startsWith("发现 Dimo 新版本") })
        // Advancing the main looper's clock by a minute is what brings the update notification
        // below.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1))
        app.until { app.notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "发现 Dimo 新版本 v0.6.0" } }
        controller.destroy()
    }

    @Test
    fun inTheBackgroundTheToastShowsOverOtherAppsAndAnswersThePermission() {
        // Lets the app draw over other apps, and is reset at the end.
        ShadowSettings.setCanDrawOverlays(true)
        val scenario = app.launchPaired()
        app.startTask("run `touch e7.txt`")
        // The toast is raised while the app is in front; moving to CREATED then shows it in the
        // overlay window.
        app.until { app.model.state.value.activeAttentionToast != null }
        scenario.moveToState(Lifecycle.State.CREATED)
        app.untilShown("快速回复…")
        // Answers from the overlay; the file appearing shows the command ran without returning to
        // the app.
        app.compose.onNodeWithText("允许一次").performClick()
        app.until { File(app.projectDir, "e7.txt").exists() }
        // Back in the app, the overlay window goes.
        scenario.moveToState(Lifecycle.State.RESUMED)
        app.until { app.compose.onAllNodesWithText("快速回复…").fetchSemanticsNodes().isEmpty() }
        scenario.close()
        ShadowSettings.setCanDrawOverlays(false)
    }
}

/** Fills in the password login form and submits it. */
internal fun signIn(app: AppHarness, email: String, password: String) {
    val fields = app.compose.onAllNodes(hasSetTextAction())
    fields[0].performTextInput(email)
    fields[1].performTextInput(password)
    // onNode requires exactly one toggle on the form; it is scrolled into view and ticked before
    // the login button.
    app.compose.onNode(isToggleable()).performScrollTo().performClick()
    // [0] because the label may appear on more than one node.
    app.compose.onAllNodesWithText("登录")[0].performScrollTo().performClick()
}

/** Waits until [find] gives a value and returns it. */
internal fun <T : Any> AppHarness.untilFound(find: () -> T?): T {
    var found: T? = null
    // found is set as a side effect of each poll, so the value returned is the one that ended the
    // wait.
    until { find().also { found = it } != null }
    return found!!
}

/** The app's notifications that are showing. */
internal fun AppHarness.notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** Hands [intent] to the running activity, as tapping one of the app's notifications does. */
internal fun ActivityScenario<MainActivity>.deliver(intent: Intent) =
    onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }

/** Starts a conversation in the desktop's project with [prompt], as the new-chat screen does; returns its id. */
internal fun AppHarness.startTask(prompt: String): String {
    // Waits for the catalog's first workspace, then creates the conversation with the plain agent
    // and an empty title. The id is read from the Timeline route the app moves to.
    val workspace = untilFound { model.state.value.catalog?.workspaces?.firstOrNull() }
    model.createConversation(workspace.id, "plain", "", prompt)
    return untilFound { (model.state.value.route as? Route.Timeline)?.conversationId }
}
