/*
 * Drives the Conversations tab under Robolectric by seeding conversations on the desktop through
 * its command table, launching the app paired, then acting on Compose nodes. Each test waits on
 * the desktop's records or on shown text, because both the UI and the desktop update
 * asynchronously. seed looks up the named project and its first workspace before creating, so that
 * project must exist and own a workspace. shown is a presence check that returns false instead of
 * failing, so until loops can poll it.
 */
package dev.qualatia.companion.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Conversations tab: the status board (L1), its long-press menu (L2) and the approvals banner (L3). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConversationBoardTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own harness with its
     * own host, Compose rule and model.
     */
    @get:Rule val app = AppHarness()

    /**
     * A getter, so each use reads app.host.conversations again rather than keeping one value from
     * construction.
     */
    private val desktop get() = app.host.conversations

    /** A conversation started on the desktop, in [status], through the desktop's own command table. */
    private fun seed(title: String, status: String? = null, agent: String = "plain", prompt: String? = null, project: String = "demo"): String {
        // first throws if no project has this name, so a test seeding into another project adds
        // that project before calling seed.
        val projectId = desktop.projects.first { it.name == project }.id
        // The conversation goes into the project's first workspace; for a project whose workspaces
        // were all removed, this throws.
        val workspaceId = desktop.workspaces.first { it.projectId == projectId }.id
        // putOpt leaves initialPrompt out when prompt is null; the reply is cast to JSONObject and
        // its id read.
        val id = (desktop.call("conversation_create", JSONObject().put("workspaceId", workspaceId).put("agentId", agent)
            .put("title", title).putOpt("initialPrompt", prompt)) as JSONObject).getString("id")
        // With a null status no set-status call is made, so the conversation keeps whatever status
        // the desktop gives a new one.
        status?.let { desktop.call("conversation_set_status", JSONObject().put("conversationId", id).put("status", it)) }
        return id
    }

    /**
     * fetchSemanticsNodes on an onAllNodes query does not assert, so an absent text gives false
     * instead of an error.
     */
    private fun shown(text: String) = app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theBoardGroupsSearchesFiltersAndRefreshes() {
        // A second project with its directory created first, so the project filter below has
        // something to narrow to.
        app.host.addProject("shop", File(app.host.home, "shop").apply { mkdirs() })
        seed("Alpha task", "inprogress")
        seed("Beta review", "inreview")
        seed("Gamma todo", "todo")
        val delta = seed("Delta shop", "todo", project = "shop")
        app.launchPaired()
        app.untilShown("Delta shop")
        // Each group heading and the total count for the four seeded rows must show; the text
        // doubles as the assertion message.
        listOf("进行中", "待审阅", "待办", "4 个会话").forEach { assertTrue(it, shown(it)) }

        // The query is lower case while the title starts with a capital, and the count must still
        // drop to one.
        app.compose.onNodeWithText("搜索会话").performTextInput("beta")
        app.untilShown("1 个会话")
        assertEquals(false, shown("Alpha task"))
        // The field now shows the query as its text, so it is found by that text and cleared
        // before filtering by project.
        app.compose.onNodeWithText("beta").performTextReplacement("")

        app.compose.onNodeWithText("全部项目").performClick()
        // Requiring a click action picks the filter entry over other nodes that also show shop.
        app.compose.onNode(hasText("shop") and hasClickAction()).performClick()
        app.until { !shown("Alpha task") && shown("Delta shop") }
        // Grouping by workspace heads the rows with project and workspace, here shop · main.
        app.compose.onNodeWithText("按工作区").performClick()
        app.untilShown("shop · main")

        // The title changes on the desktop directly, and the swipe down on the count text then
        // refreshes the list so the new title appears.
        desktop.conversation(delta).title = "Delta renamed"
        app.compose.onNodeWithText("1 个会话").performTouchInput { swipeDown() }
        app.untilShown("Delta renamed")
    }

    @Test
    fun aProjectWithoutWorkspacesListsNoConversations() {
        val bare = app.host.addProject("bare", File(app.host.home, "bare").apply { mkdirs() })
        // With its workspaces removed the project can still be picked in the filter, but the count
        // reads zero and other projects' rows are hidden.
        app.host.desktop { workspaces.removeAll { it.projectId == bare } }
        seed("Alpha task", "todo")
        app.launchPaired()
        app.untilShown("Alpha task")
        app.compose.onNodeWithText("全部项目").performClick()
        app.compose.onNode(hasText("bare") and hasClickAction()).performClick()
        app.untilShown("0 个会话")
        assertEquals(false, shown("Alpha task"))
    }

    // The rename dialog's text field: wider than 320dp, Robolectric relays a dialog with a text
    // field out without end (robolectric/robolectric#8460), so this test runs at 320dp.
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun theLongPressMenuPinsRenamesMarksForksArchivesAndDeletes() {
        val id = seed("Menu target", "todo", agent = "codex")
        app.launchPaired()
        app.untilShown("Menu target")
        // Long-presses the row titled title until the menu entry item shows, then clicks the match
        // at index among entries sharing that label.
        fun menu(title: String, item: String, index: Int = 0) {
            // The row's title, not the attention toast that may show the same title.
            app.until({ app.compose.onNode(hasText(title) and !hasClickAction()).performTouchInput { longClick() } }) { shown(item) }
            app.compose.onAllNodesWithText(item)[index].performClick()
        }
        // The pin is checked on the desktop record, whose pinnedAt is set once pinned.
        menu("Menu target", "置顶会话")
        app.until { desktop.conversation(id).pinnedAt != null }
        menu("Menu target", "重命名")
        // The dialog's field is found by its editable action plus its current text, then replaced
        // whole.
        app.compose.onNode(hasSetTextAction() and hasText("Menu target")).performTextReplacement("Renamed")
        app.compose.onNodeWithText("确定").performClick()
        app.until { desktop.conversation(id).title == "Renamed" }
        // The status entries read 标为「」 (the statuses' titles are blank): Done is the third after Todo.
        menu("Renamed", "标为「」", 2)
        app.until { desktop.conversation(id).status == "done" }

        // Done rows sit under their own heading with a count; tapping it makes the row reachable
        // for the next long-press.
        app.untilShown("已完成 · 1")
        app.compose.onNodeWithText("已完成 · 1").performClick()
        menu("Renamed", "创建分支会话")
        // Forking opens the fork's timeline, whose route carries the new id; the fork's title is
        // the original's with (fork) appended.
        app.until { app.model.state.value.route is Route.Timeline }
        val fork = (app.model.state.value.route as Route.Timeline).conversationId
        assertEquals("Renamed (fork)", desktop.conversation(fork).title)
        // Goes back to the list through the model, not through the UI.
        app.model.go(Route.Conversations)

        app.untilShown("Renamed (fork)")
        menu("Renamed (fork)", "删除会话")
        // Deleting needs the confirm button in the dialog that the menu entry opens.
        app.compose.onNodeWithText("删除").performClick()
        app.until { fork !in desktop.conversations }
        // The heading tap toggles the done group, so it is tapped again only when the Renamed row
        // is hidden.
        if (!shown("Renamed")) app.compose.onNodeWithText("已完成 · 1").performClick()
        menu("Renamed", "归档会话")
        // An archived conversation leaves the board, so the row vanishing is part of the check.
        app.until { desktop.conversation(id).status == "archived" && !shown("Renamed") }
    }

    @Test
    fun theApprovalsBannerOpensThePendingConversation() {
        // No status is set; the prompt asks for a command, which gives rise to the pending request
        // the banner counts.
        val id = seed("Needs approval", prompt = "run `echo hi`")
        app.launchPaired()
        // One request counts once, though it comes as permission_requested and turn_blocked.
        app.untilShown("1 条待你审批或回复")
        app.compose.onNodeWithText("1 条待你审批或回复").performClick()
        // Tapping the banner routes to this conversation's timeline; the route is compared by
        // value.
        app.until { app.model.state.value.route == Route.Timeline(id) }
    }
}
