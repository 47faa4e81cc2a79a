/*
 * Drives the app through Compose semantics against a desktop host held by the harness. It checks
 * three things: that new conversations land in the picked project, worktree, prompt and model;
 * that the projects screen filters its list and counts sessions; and that the Board tab reports
 * usage, plan windows and session previews. Each test first sets up state on the host with seed or
 * addProject, then reaches its screen through one of the open helpers, all of which start with
 * launchOnline. Results are then polled through app.until so that each check waits until the
 * change has reached the host or the model.
 */
package dev.qualatia.companion.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import dev.qualatia.companion.ConnectionState
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * New conversations (N1-N3), the projects screen (F1) and the Board tab (B1-B3), from the app's
 * start against the desktop stand-in. 320dp wide: a wider Robolectric window relays out a dialog
 * with a text field without end (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ProjectsAndBoardTest {
    /**
     * A fresh harness per test, and every helper here goes through it for the Compose rule, the
     * model and the host.
     */
    @get:Rule val app = AppHarness()

    /**
     * A getter, so it reads the harness's current host on every use rather than capturing one
     * once.
     */
    private val desktop get() = app.host.conversations

    /**
     * True when at least one node carries the text, matched whole unless substring is set. It does
     * not wait, so it serves as a snapshot check or as the condition inside app.until.
     */
    private fun shown(text: String, substring: Boolean = false) = app.compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks the index-th clickable node with exactly this text. The hasClickAction filter skips
     * plain labels with the same text, and an index past the number of matches throws.
     */
    private fun click(text: String, index: Int = 0) = app.compose.onAllNodes(hasText(text) and hasClickAction())[index].performClick()

    /** A conversation started on the desktop with [prompt], through the desktop's own command table. */
    private fun seed(title: String, prompt: String, agent: String = "plain") {
        // Always the host's first workspace, so seeded conversations go to its first project.
        val workspaceId = desktop.workspaces.first().id
        desktop.call("conversation_create", JSONObject().put("workspaceId", workspaceId).put("agentId", agent).put("title", title).put("initialPrompt", prompt))
        // Waits until the last conversation in the host's map has finished its first turn, with no
        // running turn and a count of one, so later counts see it settled.
        app.until { desktop.conversations.values.last().let { it.turn == null && it.turnCount == 1 } }
    }

    private fun launchOnline() {
        app.launchPaired()
        // Online alone is not enough, because the landing and pickers read the catalog, so both
        // are awaited before any click.
        app.until { app.model.state.value.connection == ConnectionState.Online && app.model.state.value.catalog != null }
    }

    /** The "+" of the Chats dock: the new-chat landing. */
    private fun openLanding() {
        launchOnline()
        // The + icon is found by its content description and may only appear after the first
        // frames, hence the wait before the click.
        app.until { app.compose.onAllNodes(hasContentDescription("新建会话")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasContentDescription("新建会话")).performClick()
        app.until { app.model.state.value.route == Route.NewThread }
    }

    /** The projects screen, from the Chats tab's project menu. */
    private fun openProjects() {
        launchOnline()
        // The projects screen is two taps deep, through the project menu and then its entry. The
        // wait on 已导入项目 shows the screen has rendered.
        app.untilShown("全部项目")
        click("全部项目")
        click("项目文件")
        app.untilShown("已导入项目")
    }

    private fun openBoard(tab: String? = null) {
        launchOnline()
        app.untilShown("看板")
        click("看板")
        // 概览 is shown when the Board opens; waiting for it comes before an optional tab is picked
        // by its label.
        app.untilShown("概览")
        tab?.let { click(it) }
    }

    @Test
    fun n1_theLandingStartsAConversationInThePickedProjectWithAStarterAndModel() {
        // A second project beside the harness's demo project, so that picking it is a real choice.
        app.host.addProject("shop", File(app.host.home, "shop").apply { mkdirs() })
        openLanding()
        // The picker's label is either the placeholder or the preselected project's name,
        // depending on what the landing shows; either one opens the picker.
        click(if (shown("选择项目")) "选择项目" else "demo")
        click("shop")
        // A starter chip: the prompt checked below is its full text, which differs from the chip's
        // label.
        click("补充单元测试")
        // The chip shows the current model; tapping it opens the list, where plain-large is then
        // chosen.
        click("plain-small")
        click("plain-large")
        app.compose.onNode(hasContentDescription("发送") and hasClickAction()).performClick()
        app.until { app.model.state.value.route is Route.Timeline }
        // The route carries the id of the conversation the app created, and that id is looked up
        // on the host.
        val created = desktop.conversation((app.model.state.value.route as Route.Timeline).conversationId)
        // The project is reached through the conversation's workspace, since a conversation holds
        // a workspace and not a project.
        assertEquals("shop", desktop.projects.first { it.id == created.workspace.projectId }.name)
        app.until { created.firstPrompt == "为当前工作区最近修改的核心逻辑补充单元测试并运行验证" }
        app.until { created.model == "plain-large" }
    }

    @Test
    fun n2_aProjectsMenuCreatesAConversationInIt() {
        openProjects()
        // A long press on the project row opens its menu; [0] takes the first of possibly several
        // demo texts.
        app.compose.onAllNodes(hasText("demo"))[0].performTouchInput { longClick() }
        click("创建新会话")
        app.untilShown("会话名称（可选）")
        // Takes the last text field on screen, which is the dialog's name field, since the screen
        // behind it has fields of its own.
        app.compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("From the project")
        click("完成")
        app.until { desktop.conversations.values.any { it.title == "From the project" } }
        // single() also proves this is the only conversation on the host.
        assertEquals(desktop.workspaces.first().id, desktop.conversations.values.single().workspace.id)
    }

    @Test
    fun n3_aNewWorktreeTakesTheNextConversation() {
        openLanding()
        // The workspace chip is labelled by its branch, or by its name when there is no branch.
        val branch = desktop.workspaces.first().branch ?: desktop.workspaces.first().name
        click(branch)
        click("新建工作树…")
        app.compose.onNode(hasSetTextAction() and hasText("工作树名称")).performTextInput("feature-x")
        app.compose.onNode(hasSetTextAction() and hasText("分支名称")).performTextInput("feature/x")
        click("创建")
        // First waits for the host to hold the new worktree, then for the landing to show its
        // branch, which means it is now selected.
        app.until { desktop.workspaces.any { it.name == "feature-x" && it.branch == "feature/x" } }
        app.untilShown("feature/x")
        app.compose.onNode(hasSetTextAction()).performTextInput("hello")
        app.compose.onNode(hasContentDescription("发送") and hasClickAction()).performClick()
        app.until { app.model.state.value.route is Route.Timeline }
        val created = desktop.conversation((app.model.state.value.route as Route.Timeline).conversationId)
        assertEquals("feature-x", created.workspace.name)
    }

    @Test
    fun f1_projectsAreSearchedAndTheirInfoCountsSessions() {
        seed("First", "hello")
        seed("Second", "hello again")
        openProjects()
        // Typing filters the list as it goes: "Seco" keeps Second and hides First.
        app.compose.onNode(hasSetTextAction()).performTextInput("Seco")
        app.untilShown("Second")
        app.until { !shown("First") }
        // Appends to the field, giving "Secox", which matches nothing.
        app.compose.onNode(hasSetTextAction()).performTextInput("x")
        app.untilShown("未找到匹配的项目或对话")
        // The filter is reset through the model, not the field.
        app.model.queryProject("")
        app.compose.onAllNodes(hasText("demo"))[0].performTouchInput { longClick() }
        click("查看项目信息")
        app.untilShown("项目信息")
        // 2 is the session count for demo after the two seeds.
        app.untilShown("2")
        app.untilShown(desktop.workspaces.first().name)
    }

    @Test
    fun b1_theBoardCountsUsageForAProjectOverARangeByModel() {
        seed("Usage one", "hello")
        seed("Usage two", "hello again")
        openBoard()
        // Switches the scope from global to demo, the range to 30 days and the grouping to model.
        click("全局")
        click("demo")
        click("30天")
        click("模型")
        app.untilShown("plain-small")
        // Both seeded conversations count under plain-small; the text is matched as a prefix of
        // the row.
        app.untilShown("2 个会话 ·", substring = true)
    }

    @Test
    fun b2_thePlanTabReadsAnAgentsWindows() {
        // Seeded with a different agent id so that the plan tab has that agent to pick.
        seed("Plan user", "hello", agent = "codex")
        openBoard("套餐")
        click("Codex")
        app.untilShown("已用", substring = true)
    }

    @Test
    fun b3_aSessionRowPreviewsItsLatestMessage() {
        seed("Previewed", "hello")
        openBoard()
        // 会话 can label more than one clickable node; the first is the one tapped.
        click("会话", 0)
        click("Previewed")
        // The preview is the agent's reply to hello, its latest message.
        app.untilShown("You wrote 1 words", substring = true)
        click("打开会话")
        app.until { app.model.state.value.route is Route.Timeline }
    }
}
