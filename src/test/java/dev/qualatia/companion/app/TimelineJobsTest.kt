/*
 * Follows a conversation's timeline through its jobs. These cover live replies, model, effort and
 * mode changes, slash commands and file mentions, steering, queuing, cancelling, retrying and
 * compacting turns, approvals, questions, rate limits, the session drawer and settings sheet,
 * plans, engine handover, side chat, toasts, groups, file browsing and diffs. Most tests begin
 * with startConversation and then check replies by the text the plain agent writes back, and host
 * state through onHost. Prompts naming a command in backticks make the agent ask for approval,
 * which allowOnceConfirmed grants through the high-risk confirmation. Rendering runs in native
 * graphics mode, so a failing test can save a screenshot of its window.
 */
package dev.qualatia.companion.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import dev.qualatia.companion.ConnectionState
import dev.qualatia.stubs.DesktopHostStub
import dev.qualatia.stubs.start
import java.io.File
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The timeline's jobs (T1-T14, F2, F3) from the app's start against the desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TimelineJobsTest {
    @get:Rule val app = AppHarness()
    /**
     * Set by startConversation or by the test itself; a test that never sets it has no screenshot
     * on failure.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * order 1 nests the watcher inside the harness rule, so it sees the failure first. runCatching
     * keeps a failed screenshot from replacing the test's own error.
     */
    @get:Rule(order = 1) val watcher = object : org.junit.rules.TestWatcher() {
        override fun failed(e: Throwable?, description: org.junit.runner.Description) { runCatching { shot("fail-" + description.methodName) } }
    }

    /**
     * Draws the decor view into an ARGB bitmap of its own size and writes it as a PNG under
     * target; real pixels need the NATIVE graphics mode set on the class.
     */
    private fun shot(name: String) = scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun shown(matcher: SemanticsMatcher) = app.compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String, index: Int = 0) = app.compose.onAllNodes(hasText(text) and hasClickAction())[index].performClick()
    private fun clickIcon(description: String, index: Int = 0) = app.compose.onAllNodes(hasContentDescription(description))[index].performClick()
    /**
     * Clicks the last clickable match, for labels where an earlier node with the same text is not
     * the control wanted.
     */
    private fun clickLast(text: String) = app.compose.onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    /** The conversation as the desktop holds it. */
    private fun onHost(id: String) = app.host.conversations.conversation(id)

    /** Pairs, opens the "+" landing and starts a conversation with [prompt]; returns its id. */
    private fun startConversation(prompt: String): String {
        scenario = app.launchPaired()
        app.until { app.model.state.value.connection == ConnectionState.Online && app.model.state.value.catalog != null }
        app.until { shown(hasContentDescription("新建会话")) }
        clickIcon("新建会话")
        app.until { app.model.state.value.route == Route.NewThread }
        send(prompt)
        app.until { app.model.state.value.route is Route.Timeline }
        return (app.model.state.value.route as Route.Timeline).conversationId
    }

    /** Types [text] into the composer and sends it. */
    private fun send(text: String) {
        app.compose.onNode(hasSetTextAction()).performTextInput(text)
        // The send icon is waited for until it is clickable, then tapped.
        app.until { shown(hasContentDescription("发送") and hasClickAction()) }
        clickIcon("发送")
    }

    /**
     * Command approvals take two taps, the approval and then the high-risk confirmation, before
     * the command runs.
     */
    private fun allowOnceConfirmed() {
        click("允许一次")
        app.untilShown("确认高风险操作")
        click("确认允许")
    }

    @Test
    fun t1_aConversationFollowsTheAgentLive() {
        val id = startConversation("hello")
        // The plain agent echoes counts: "hello" is 1 word of 5 characters.
        app.untilShown("You wrote 1 words (5 characters): \"hello\"", substring = true)
        assertEquals("hello", app.model.state.value.timeline!!.title)
        assertEquals(1, onHost(id).turnCount)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun t2_aPromptCarriesTheModelASlashCommandAndAFile() {
        val id = startConversation("hello")
        app.untilShown("You wrote 1 words", substring = true)
        // The model chip is taken as the last plain-small match; plain-large is then chosen from
        // the list.
        clickLast("plain-small")
        click("plain-large")
        app.until { onHost(id).model == "plain-large" }
        // The landing's mode and the composer's effort reach the desktop.
        assertEquals("auto", onHost(id).modeId)
        clickLast("medium")
        click("high")
        app.until { onHost(id).effort == "high" }
        // Typing /rev opens the command list, and picking /review puts the token and a space into
        // the field.
        app.compose.onNode(hasSetTextAction()).performTextInput("/rev")
        click("/review")
        // The field shows a picked token by its label, and a backspace behind it takes it whole.
        app.compose.onNode(hasSetTextAction() and hasText("/review ")).performKeyInput { pressKey(Key.Backspace) }
        // After the backspace the field holds only a space, and the command is picked again after
        // it.
        app.compose.onNode(hasSetTextAction() and hasText(" ")).performTextInput("/rev")
        click("/review")
        app.compose.onNode(hasSetTextAction()).performTextInput("@READ")
        app.untilShown("README.md")
        click("README.md")
        // The field reads " /review README.md ": the leftover space, the command token, and the
        // file mention shown by its label without the @.
        app.compose.onNode(hasSetTextAction() and hasText(" /review README.md ")).assertExists()
        clickIcon("发送")
        // The sent text is "/review @README.md", with the @ restored and the outer spaces gone: 7
        // + 1 + 10 gives 18 characters in 2 words.
        app.untilShown("You wrote 2 words (18 characters): \"/review @README.md\"", substring = true)
    }

    @Test
    fun t3_aMessageSentDuringATurnSteersIt() {
        val id = startConversation("run `ls`")
        app.untilShown("允许一次")
        // Sends only once the timeline reports canSteer, so the text is taken as steering for the
        // running turn and not queued.
        app.until { app.model.state.value.timeline?.canSteer == true }
        send("only names")
        app.until { onHost(id).turn?.steers == listOf("only names") }
        allowOnceConfirmed()
        app.untilShown("Steering applied: only names", substring = true)
        // The steered turn has ended: the next prompt starts a new one.
        send("thanks")
        // "thanks" is 1 word of 6 characters.
        app.untilShown("You wrote 1 words (6 characters): \"thanks\"", substring = true)
    }

    @Test
    fun t4_aQueuedInputIsTakenBackAndTheTurnCancelled() {
        val id = startConversation("run `ls`")
        app.untilShown("允许一次")
        // Sent through the model while the turn waits for approval, so it lands in the host's
        // queue and shows as queued.
        app.model.send(id, "then pwd")
        app.untilShown("排队中")
        click("撤回")
        // Taking it back empties the host's queue, and the text returns to the composer.
        app.until { onHost(id).queue.isEmpty() && !shown(hasText("排队中")) }
        app.compose.onNode(hasSetTextAction() and hasText("then pwd")).assertExists()
        clickIcon("更多")
        click("停止当前回合")
        app.until { onHost(id).turn == null }
        app.untilShown("已取消")
    }

    @Test
    fun t4_anInterruptedTurnIsRetriedAndTheContextCompacted() {
        val id = startConversation("run `ls`")
        app.untilShown("允许一次")
        // The host breaks off the running turn. 继续 is then sent as a new prompt and echoed as 1
        // word of 2 characters.
        app.host.interruptTurns()
        app.untilShown("已中断")
        click("继续")
        app.untilShown("You wrote 1 words (2 characters): \"继续\"", substring = true)
        clickIcon("更多")
        click("压缩上下文")
        // Two turns had run by then: the interrupted one and the retry.
        app.untilShown("Compacted 2 earlier turns.")
        assertNull(onHost(id).turn)
    }

    @Test
    fun t5_anAllowedCommandRunsAfterTheHighRiskConfirmation() {
        val id = startConversation("run `ls`")
        app.untilShown("允许一次")
        click("允许一次")
        // On this path the confirmation shows its own summary of the command before 确认允许.
        app.untilShown("允许一次：ls")
        click("确认允许")
        app.untilShown("First line of output: README.md", substring = true)
        // The approval card is gone once the command has run, and the host has no turn left.
        assertTrue(!shown(hasText("允许一次")))
        assertNull(onHost(id).turn)
    }

    @Test
    fun t6_aQuestionIsAnsweredFromItsCard() {
        startConversation("tea or coffee?")
        app.untilShown("coffee")
        click("coffee")
        click("提交")
        app.untilShown("You answered: coffee")
    }

    @Test
    fun t7_aRateLimitedTurnWaitsOrStopsWaiting() {
        // A desktop whose agents may spend only 10 tokens in five hours.
        val port = URI(app.host.origin).port
        app.host.shutdown()
        app.host = DesktopHostStub(name = "Studio", planTokenLimit = 10).start(port)
        app.host.addProject("demo", app.projectDir)
        val id = startConversation("hello")
        app.untilShown("You wrote 1 words", substring = true)
        send("again")
        // The second prompt goes over the limit.
        app.untilShown("plain 已触发限流")
        app.untilShown("后额度恢复", substring = true)
        click("恢复后自动继续")
        app.until { onHost(id).autoResume }
        // The rows that the rate-limited turn's events reload settle first (they show the banner again).
        app.run(1_000)
        click("取消等待")
        app.until { onHost(id).waitingPrompt == null && !shown(hasText("取消等待")) }
    }

    @Test
    fun t8_theSessionDrawerRenamesAndSetsTheStatus() {
        val id = startConversation("hello")
        app.untilShown("You wrote 1 words", substring = true)
        // The title in the header, taken from the first prompt, opens the drawer.
        click("hello")
        app.untilShown("标题")
        app.compose.onNode(hasSetTextAction() and hasText("hello")).performTextReplacement("Greeting")
        click("保存")
        app.until { onHost(id).title == "Greeting" }
        // Status takes two taps: the current value opens the choices, then 已完成, which the host
        // stores as done.
        app.untilShown("待检查")
        click("待检查")
        app.untilShown("已完成")
        click("已完成")
        app.until { onHost(id).status == "done" }
        app.untilShown("Greeting")
    }

    @Test
    fun t9_theThreadSettingsSheetPicksModelFavouriteAndRuntime() {
        val id = startConversation("hello")
        app.untilShown("You wrote 1 words", substring = true)
        // The agent's name in the header opens the settings sheet.
        click("Plain agent")
        app.untilShown("会话设置")
        shot("t9")
        click("plain-large")
        app.until { onHost(id).model == "plain-large" }
        // [1] is the star beside the second model, plain-large; favourites are kept as
        // agent:model.
        app.compose.onAllNodes(hasContentDescription("收藏模型"))[1].performClick()
        app.until { "plain:plain-large" in app.model.modelPrefs.favoriteIds.value }
        click("运行环境")
        click("Plan")
        app.until { onHost(id).modeId == "plan" }
    }

    @Test
    fun t10_aPlanShowsInTheTaskDock() {
        val id = startConversation("hello")
        app.untilShown("You wrote 1 words", substring = true)
        // Plan mode is set through the model rather than the sheet. For this two-part prompt, the
        // dock counts 0 of 2 tasks and lists the first.
        app.model.setSessionMode(id, "plan")
        app.until { onHost(id).modeId == "plan" }
        send("read the code; write the tests")
        app.untilShown("任务 0/2")
        app.untilShown("read the code")
    }

    @Test
    fun t11_theConversationIsHandedToAnotherEngine() {
        val id = startConversation("hello")
        app.untilShown("You wrote 1 words", substring = true)
        clickIcon("更多")
        click("切换引擎")
        app.untilShown("Plain agent B")
        click("Plain agent B")
        click("预览")
        // The preview packs the one turn's two messages, prompt and reply, and leaves none out.
        app.untilShown("打包 2 条消息，省略 0 条")
        click("确认切换")
        app.untilShown("已切换到", substring = true)
        // The host records the new agent id once the switch is confirmed.
        app.until { onHost(id).agentId == "plain_b" }
    }

    @Test
    fun t12_aSideChatAnswersAboutTheConversation() {
        startConversation("hello")
        app.untilShown("You wrote 1 words", substring = true)
        clickIcon("更多")
        click("旁路对话")
        app.untilShown("问点别的…")
        // [1] is the side chat's field; [0] is the main composer behind it.
        app.compose.onAllNodes(hasSetTextAction())[1].performTextInput("what now")
        click("发送")
        app.untilShown("About \"hello\"", substring = true)
    }

    @Test
    fun t13_aToastAnswersAPermissionAndAQuestionOffTheConversation() {
        val id = startConversation("run `ls`")
        app.untilShown("允许一次")
        clickIcon("返回")
        // Leaving the conversation turns the pending approval into a toast.
        app.untilShown("需要批准操作权限", substring = true)
        // Two short upward drags, each within the slop, leave the toast up.
        val toast = app.compose.onNode(hasText("需要批准操作权限", substring = true))
        repeat(2) { toast.performTouchInput { down(center); moveBy(Offset(0f, -viewConfiguration.touchSlop - 12f)); up() } }
        app.run(100)
        assertTrue(app.model.state.value.activeAttentionToast != null)
        // Allowing from the toast ends the turn, and the last history entry is the command's
        // result.
        click("允许一次")
        app.until { onHost(id).turn == null }
        assertTrue(onHost(id).history.last().second.startsWith("Ran `ls`"))
        // A question's toast takes a typed reply as its answer.
        app.until { !app.model.state.value.attentionActionBusy }
        app.model.send(id, "pear or plum?")
        app.untilShown("plum")
        // The toast's field stands above the list's search field.
        app.compose.onAllNodes(hasSetTextAction())[0].performTextInput("quince instead")
        clickIcon("发送")
        app.until { onHost(id).history.last().second == "You answered: quince instead" }
    }

    @Test
    fun t14_anAssistantsConversationOpensInsideItsGroup() {
        val desktop = app.host.conversations
        val workspaceId = desktop.workspaces.first().id
        // Builds a group on the host: a member conversation named Helper with one turn, a space
        // named Crew, and the member added to it. Each call returns a JSON object holding the new
        // ids.
        val member = desktop.collaboration.call("member.create", JSONObject().put("workspaceId", workspaceId).put("name", "Helper")) as JSONObject
        desktop.submit(desktop.conversation(member.getString("conversation_id")), "hello")
        val space = (desktop.collaboration.call("space.create", JSONObject().put("workspaceId", workspaceId).put("name", "Crew")) as JSONObject).getString("space_id")
        desktop.collaboration.call("space.addMember", JSONObject().put("spaceId", space).put("conversationId", member.getString("conversation_id")))
        scenario = app.launchPaired()
        app.untilShown("协作")
        click("协作")
        app.untilShown("Crew")
        app.compose.onAllNodes(hasText("Crew"))[0].performClick()
        clickIcon("聊天设置")
        app.untilShown("群内助手 (1)")
        // The last Helper match is the member's row in the group's settings list.
        clickLast("Helper")
        app.untilShown("You wrote 1 words (5 characters): \"hello\"", substring = true)
        // The member's timeline opens without leaving the collaboration route.
        assertEquals(Route.Collaboration, app.model.state.value.route)
    }

    @Test
    fun f2_workspaceFilesAreBrowsed() {
        startConversation("hello")
        app.untilShown("You wrote 1 words", substring = true)
        // [0] picks the first browse icon when more than one is shown.
        clickIcon("浏览文件", 0)
        app.untilShown("README.md")
        click("README.md")
        // The file opens with its contents, whose first line starts with "# demo".
        app.untilShown("# demo", substring = true)
    }

    @Test
    fun f3_aCommandsChangesShowAsDiffs() {
        // Writing x into a new file counts one added line. Its +1 chip opens the diff, which shows
        // the file, its "+ x" line and no removed lines.
        startConversation("run `echo x > new.txt`")
        app.untilShown("允许一次")
        allowOnceConfirmed()
        app.untilShown("+1")
        click("+1")
        app.untilShown("1 个文件  +1  −0")
        app.untilShown("new.txt")
        app.untilShown("+ x")
    }
}
