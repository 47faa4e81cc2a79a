/*
 * Works through the settings screens as a user would and checks each change in up to three places:
 * what the screen draws, the model's state and what ProfileStore has written. Every test starts
 * with openSettings, which pairs, waits to be online and opens the tab. tap then waits for a text,
 * clicks its first match and lets the app run briefly, so the next lookup sees the new screen.
 * Stored values are polled through stored, which loads again on every read and turns a failed load
 * into null instead of an exception. The connection-page test starts a second host and shuts it
 * down however the test ends.
 */
package dev.qualatia.companion.app

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import dev.qualatia.companion.app.data.OfflineStore
import dev.qualatia.companion.app.data.ProfileStore
import dev.qualatia.companion.app.data.ThinkingDisplay
import dev.qualatia.companion.app.ui.theme.AccentChoice
import dev.qualatia.companion.app.ui.theme.AppLanguage
import dev.qualatia.companion.app.ui.theme.Appearance
import dev.qualatia.stubs.DesktopHostStub
import dev.qualatia.stubs.start
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings tab's jobs (S1-S9, C11's and A2-A4's settings side), as a user works them from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    @get:Rule val app = AppHarness()

    /** The stored settings, or null while the app is still writing them. */
    private val stored get() = runCatching { ProfileStore(app.app).load() }.getOrNull()

    @Test
    fun themeAndLanguageChangeTheScreensAndAreKept() {
        openSettings()
        // Before any change the heading is drawn dark, with luminance under one half; after the
        // dark theme is picked it must rise above one half.
        assertTrue(style("主题").color.luminance() < 0.5f)
        tap("深色")
        tap("English")
        // The English heading shows that the language switch has redrawn the screen.
        app.untilShown("Theme")
        app.compose.onNodeWithText("Notifications").assertExists()
        assertTrue(style("Theme").color.luminance() > 0.5f)
        // stored is read twice, and each read loads again; both conditions must hold in the same
        // poll.
        app.until { stored?.appearance == Appearance.Dark && stored?.language == AppLanguage.En }
    }

    @Test
    fun anAccentSwatchColoursTheAppAndIsKept() {
        openSettings()
        // Swatches have no text, only their label as a content description.
        app.compose.onNodeWithContentDescription(AccentChoice.Green.label).performClick()
        // The sign-in prompt is drawn in the accent, so its colour shows that the swatch took
        // effect; it is compared with the light variant because the theme has not been changed.
        app.until { style("去登录").color == AccentChoice.Green.light }
        app.until { stored?.accent == AccentChoice.Green }
    }

    @Test
    fun theFontPageMarksTheChosenSizeAndStyle() {
        openSettings()
        tap("字体")
        app.untilShown("阅读字号")
        tap("偏大")
        tap("等宽")
        // The chosen size and family are marked SemiBold, while an unchosen option such as 标准
        // stays Medium.
        app.until { style("偏大").fontWeight == FontWeight.SemiBold && style("等宽").fontWeight == FontWeight.SemiBold }
        assertEquals(FontWeight.Medium, style("标准").fontWeight)
    }

    @Test
    fun monitorAlertAndSafetySwitches() {
        openSettings()
        scrollTo("提醒与安全")
        // Clicks the first switch in the list, then waits for the notice it brings up; the model's
        // monitor flag is checked as false further down.
        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.untilShown("系统通知已开启")
        tap("提醒与安全")
        app.untilShown("前台时静音提醒")
        val switches = app.compose.onAllNodes(isToggleable())
        // On the alerts page, switches 1 and 2 turn off foreground muting and the high-risk
        // confirmation; index 0 is left alone.
        switches[1].performClick()
        switches[2].performClick()
        app.until { !app.model.state.value.muteForegroundNotifications && !app.model.state.value.confirmHighRiskApproval }
        assertFalse(app.model.state.value.monitor)
        app.until { stored?.muteForegroundNotifications == false && stored?.confirmHighRiskApproval == false }
    }

    @Test
    fun connectionOptionsAreSetAndTheOfflineCacheCleared() {
        // Writes one offline cache entry so that clearing has something to remove.
        OfflineStore(app.app).save("conv-1", 3, emptyList())
        openSettings()
        tap("已配对的电脑")
        app.untilShown("自动连接")
        // Turns auto-connect off. The read below falls back to true when the key is missing, so
        // false there means the switch was written.
        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.compose.onNode(hasSetTextAction()).performTextInput("relay.example.com/")
        tap("保存")
        // 全部 sets the thinking display to All; onFirst is used because the label may occur more
        // than once.
        app.compose.onAllNodesWithText("全部").onFirst().performClick()
        scrollTo("清除离线缓存")
        tap("清除离线缓存")
        app.untilShown("已清除本机缓存")
        assertFalse(app.app.getSharedPreferences("qualatia_companion_prefs", 0).getBoolean("auto_connect", true))
        // list()!! fails the test if the folder is missing rather than empty.
        assertTrue(File(app.app.filesDir, "offline").list()!!.isEmpty())
        app.until { stored?.customRelayOrigin == "https://relay.example.com" && stored?.streamDisplay?.thinking == ThinkingDisplay.All }
    }

    @Test
    fun theExtensionsPageListsTheComputersSkillsMcpServersAndPlugins() {
        // Lays out one skill with a SKILL.md heading, one MCP server in mcp.json and one plugin
        // folder in the host's home, which the page lists from the host.
        File(app.host.home, "skills/review").apply { mkdirs() }.resolve("SKILL.md").writeText("# Review a diff\n")
        File(app.host.home, "mcp.json").writeText("""{"mcpServers": {"files": {"command": "files-mcp", "args": ["--root", "."]}}}""")
        File(app.host.home, "plugins/lint").mkdirs()
        openSettings()
        tap("技能与扩展")
        app.untilShown("review")
        // The skill's description is its heading without the # marker.
        app.compose.onNodeWithText("Review a diff").assertExists()
        // Scrolling down to the plugins header, which counts one plugin, brings the server and
        // plugin rows into the tree.
        scrollTo("插件 · 1")
        app.compose.onNodeWithText("files").assertExists()
        app.compose.onNodeWithText("lint").assertExists()
    }

    @Test
    fun theProfileCardPreviewsItsEdits() {
        openSettings()
        tap("个人名片")
        app.untilShown("基本信息")
        // Fields are found by the values they currently hold, then replaced.
        app.compose.onNode(hasSetTextAction() and hasText("Nova")).performTextReplacement("Ada")
        app.compose.onNode(hasSetTextAction() and hasText("@nova")).performTextReplacement("@ada")
        app.untilShown("@ada · Dimo Creator")
        // Outside the fields the new name is drawn twice.
        assertEquals(2, app.compose.onAllNodes(hasText("Ada") and !hasSetTextAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun clearCacheEmptiesTheCacheAndAboutShowsTheVersion() {
        // 2048 bytes, which the page shows as 2.0 KB.
        File(app.app.cacheDir, "images").apply { mkdirs() }.resolve("a.bin").writeBytes(ByteArray(2048))
        openSettings()
        scrollTo("清理缓存")
        app.untilShown("2.0 KB")
        tap("清理缓存")
        app.untilShown("已清理")
        // Clearing empties the whole cacheDir, not just the images folder.
        assertTrue(app.app.cacheDir.list()!!.isEmpty())
        tap("关于 Dimo")
        app.untilShown("客户端 v0.5.0 (#23)")
    }

    @Test
    fun theConnectionPageSwitchesAndForgetsPairedComputers() {
        val laptop = DesktopHostStub(name = "Laptop").start().apply { addProject("notes", File(home, "notes").apply { mkdirs() }) }
        // A computer paired by its code alone is kept under its address (PairingCoordinator).
        val laptopId = "host:${laptop.origin}"
        app.host.desktop { newConversation(workspaces.first(), "plain", "Old demo") }
        laptop.desktop { newConversation(workspaces.first(), "plain", "Old notes") }
        try {
            openSettings()
            // The first host's conversations are loaded before the second pairing starts.
            app.until { app.model.state.value.conversations.any { it.title == "Old demo" } }
            tap("已配对的电脑")
            tap("输入连接码")
            app.untilShown("连接电脑")
            val fields = app.compose.onAllNodes(hasSetTextAction())
            // The first field takes the invitation code and the second the host's origin.
            fields[0].performTextInput(laptop.createInvitation().code)
            fields[1].performTextInput(laptop.origin)
            tap("配对")
            // Paired while online to the first computer, the app moves its socket to the second.
            app.until { app.model.state.value.selectedHostId == laptopId && app.online() && laptop.openSockets().isNotEmpty() }
            // The first host's socket is already closed by then.
            assertTrue(app.host.openSockets().isEmpty())
            // The second computer's existing conversations are not alerted as new ones.
            app.until { app.model.state.value.conversations.any { it.title == "Old notes" } }
            // Lets the app run a little longer so that a late alert would have appeared; none
            // should have.
            app.run(300)
            assertEquals(null, app.model.state.value.activeAttentionToast)
            // Switches to each computer in turn from its row. Each switch lands on the folders
            // route, leaves only that host's socket open and sets no error.
            for ((desktop, project) in listOf(app.host to "demo", laptop to "notes")) {
                app.compose.onAllNodesWithText("设置").onFirst().performClick()
                tap("已配对的电脑")
                tap(desktop.origin)
                app.untilShown(project)
                assertEquals(Route.Folders, app.model.state.value.route)
                // minus(desktop).single() is the other host, whose sockets must all be closed.
                app.until { desktop.openSockets().isNotEmpty() && listOf(app.host, laptop).minus(desktop).single().openSockets().isEmpty() }
                assertEquals(null, app.model.state.value.error)
            }
            // Opens the connection section directly by route.
            app.model.go(Route.Settings(SettingsSection.Connection))
            app.untilShown("忘记", substring = true)
            app.compose.onNodeWithText("忘记", substring = true).performClick()
            // Forgetting drops the laptop's profile, so only the first host's remains, and the
            // laptop sees its device revoked.
            app.until { app.model.state.value.profiles.map { it.hostId } == listOf(app.host.hostId) }
            app.until { laptop.devices().single().revoked }
        } finally {
            // Shut down in finally so that a failed assertion does not leave the second host
            // running.
            laptop.shutdown()
        }
    }

    @Test
    fun theAccountPageShowsRefreshesSyncsAndSignsOut() {
        // A balance of 12,340,000 micro-units, shown as $12.34.
        val account = app.site.addAccount("ada@example.com", "secret-pass", balanceMicro = 12_340_000)
        openSettings()
        // Signs in through the model directly, not through the form.
        app.model.signInWithPassword("ada@example.com", "secret-pass")
        app.untilShown("\$12.34")
        tap("ada")
        app.untilShown("ada@example.com")
        // The balance is raised on the site side; the page shows the new value only after 刷新.
        account.balanceMicro = 20_000_000
        tap("刷新")
        app.untilShown("\$20.00")
        app.site.linkDesktop("ada@example.com", app.host.hostId, "Studio")
        tap("立即同步")
        app.untilShown("已关联 1 台电脑")
        assertTrue(account.savedHosts.toString().contains(app.host.hostId))
        // The token is kept before sign-out so the site can be checked to have dropped it.
        val token = app.model.accountRepo.token!!
        scrollTo("退出登录")
        tap("退出登录")
        app.until { !app.model.state.value.accountSignedIn }
        assertEquals(null, app.site.accountIdForToken(token))
    }


    /** Starts the app paired with the desktop and opens the settings tab from the dock. */
    private fun openSettings() {
        app.launchPaired()
        app.until { app.online() }
        app.untilShown("设置")
        // The click is repeated inside until, since a tap may come before the dock takes it; the
        // 个人名片 row shows that the settings page is up.
        app.until({ app.compose.onAllNodesWithText("设置").onFirst().performClick() }) {
            app.compose.onAllNodesWithText("个人名片").fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun tap(text: String, substring: Boolean = false) {
        app.untilShown(text, substring)
        app.compose.onAllNodes(hasText(text, substring)).onFirst().performClick()
        // Lets the app settle after the click before the next lookup.
        app.run(200)
    }

    /**
     * Scrolls only the first scrollable container until a node with the text is composed; text in
     * another scroller would not be reached.
     */
    private fun scrollTo(text: String) =
        app.compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    /** The style a text is drawn with. */
    private fun style(text: String): TextStyle {
        val layouts = mutableListOf<TextLayoutResult>()
        // useUnmergedTree reaches the text node itself. Its GetTextLayoutResult action fills the
        // list, and the layout input's style holds the drawn colour and weight.
        app.compose.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        return layouts.first().layoutInput.style
    }
}
