/*
 * Drives the collaboration tab through the real app in AppHarness against DesktopHostStub. Each
 * test arranges its data by calling the desktop's collaboration operations directly through desk
 * and opens the tab with openTeam. It then acts on the screens by visible text or content
 * description, and checks the outcome both on screen and by querying the desktop again. The
 * helpers wait rather than assume: shown and tap step the app until a node appears, and tap
 * scrolls an off-screen node into view and lets the app run 300 ms after clicking. Several tests
 * take an object out of the stub's desktop to make a request fail, then put it back to see the
 * retry.
 */
package dev.qualatia.companion.app

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import dev.qualatia.stubs.json
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The collaboration tab (K1-K11) from the app's start against the desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CollaborationTest {
    @get:Rule val app = AppHarness()

    @Test
    fun theSidebarShowsTheSupervisorGroupsAndContactGroupsAndTheDockCountsUnread() {
        member("Ada", "isSupervisor" to true)
        val bob = member("Bob")
        val alpha = group("Alpha", bob)
        // One message in Alpha gives the tab one unread item.
        desk("space.submit", "spaceId" to alpha, "content" to "hi team")
        val core = desk("contact.createGroup", "name" to "Core").getString("group_id")
        // Bob is moved into the new contact group Core.
        desk("contact.moveToGroup", "entryType" to "member", "entryId" to bob.getString("member_id"), "groupId" to core)
        openTeam()
        // The sidebar shows Ada the supervisor, the one group Alpha, and Core holding Bob. The
        // ungrouped count is zero, so Ada is not counted there.
        listOf("Ada", "群组 (1)", "Alpha", "Core (1)", "Bob", "未分组 (0)").forEach { shown(it) }
        app.until { app.model.state.value.collabUnreadCount == 1 }
        // The dock's badge shows the same count.
        app.compose.onNodeWithTextFirst("1").assertExists()
    }

    @Test
    fun aChatOpensOnItsNewestPageAndLoadsOlderOnes() {
        val log = group("Log")
        (1..85).forEach { desk("space.submit", "spaceId" to log, "content" to "note $it") }
        openTeam()
        open("Log")
        shown("note 85")
        assertTrue(app.compose.onAllNodesWithText("note 1").fetchSemanticsNodes().isEmpty())
        tap("加载更早的消息")
        // The chat is taken to be the last list that can scroll to an index.
        app.compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("note 1"))
        shown("note 1")
    }

    @Test
    fun aMessageGoesToTheMentionedMemberAsAReplyOrLaterAndAFailedSendIsRetriedOnce() {
        val ada = member("Ada")
        val bob = member("Bob")
        val crew = group("Crew", ada, bob)
        openTeam()
        open("Crew")
        // Typing "@A" offers Ada as a mention. Picking her puts "@Ada" into the field, which is
        // then found by that text.
        field("发消息…").performTextInput("@A")
        tap("@Ada")
        field("@Ada").performTextInput("ship it")
        tap("发送", description = true)
        // The stub's agent answers with a word count of the message, which is 3 words for "@Ada
        // ship it".
        shown("You wrote 3 words", substring = true)
        val asked = messages(crew).first { it.getString("content") == "@Ada ship it" }
        // The mention addresses the message to Ada alone.
        assertEquals(listOf("Ada"), asked.getJSONArray("to").strings())

        app.compose.onAllNodesWithText("You wrote 3 words", substring = true).onLast().performTouchInput { longClick() }
        tap("回复")
        field("发消息…").performTextInput("thanks")
        tap("发送", description = true)
        app.until { messages(crew).any { it.getString("content") == "thanks" } }
        val answer = messages(crew).last { it.getString("senderKind") == "agent" && it.getString("content").startsWith("You wrote 3") }
        // Replying from the long-press menu stores the agent answer's id as in_reply_to on
        // "thanks".
        assertEquals(answer.getString("id"), messages(crew).first { it.getString("content") == "thanks" }.getString("in_reply_to"))

        tap("定时发送", description = true)
        tap("30 秒后")
        field("定时发送（30 秒后）").performTextInput("later")
        tap("发送", description = true)
        // A message scheduled 30 seconds ahead is listed by the desktop under scheduled, and the
        // chat shows it with the text "：later".
        app.until { desk("space.listMessages", "spaceId" to crew).getJSONArray("scheduled").length() == 1 }
        app.compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("：later", substring = true))

        val bobConversation = bob.getString("conversation_id")
        // Taking Bob's conversation out of the desktop makes the next send fail. Putting it back
        // lets the second tap of send deliver the message.
        val held = app.host.desktop { conversations.remove(bobConversation)!! }
        tap("Bob")
        field("发消息…").performTextInput("ping")
        tap("发送", description = true)
        shown("发送失败", substring = true)
        app.host.desktop { conversations[bobConversation] = held }
        tap("发送", description = true)
        app.until { app.compose.onAllNodesWithText("发送失败", substring = true).fetchSemanticsNodes().isEmpty() }
        // The failed attempt left no copy behind, since "ping" is in Crew exactly once.
        assertEquals(1, messages(crew).count { it.getString("content") == "ping" })
    }

    @Test
    fun aMessageIsReactedToCopiedDistilledCollectedAndDeleted() {
        val ada = member("Ada")
        // A member's direct thread id is "direct:" followed by its member id.
        val direct = "direct:" + ada.getString("member_id")
        desk("space.submit", "spaceId" to direct, "content" to "hello there")
        openTeam()
        open("Ada")
        val reply = "You wrote 2 words (11 characters): \"hello there\""
        app.until { find(reply).fetchSemanticsNodes().size == 2 } // the sidebar's preview, then the chat's message
        fun act(action: String) {
            app.compose.onAllNodesWithText(reply).onLast().performTouchInput { longClick() }
            tap(action)
        }
        act("表态 👍")
        shown("👍 1")
        act("复制")
        // Copy puts the reply's exact text on the clipboard.
        assertEquals(reply, app.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        act("提炼为记忆")
        // Distilling adds one fact to the thread's memory, and collecting adds one item to its
        // collection.
        app.until { desk("space.memory.view", "spaceId" to direct).getJSONArray("facts").length() == 1 }
        act("保存到收藏")
        app.until { desk("space.listCollection", "spaceId" to direct).getJSONArray("items").length() == 1 }
        act("删除")
        // Deleting the reply leaves only the original message on the desktop.
        app.until { messages(direct).map { it.getString("content") } == listOf("hello there") }
        app.until { find(reply).fetchSemanticsNodes().size < 2 } // gone from the open chat (the sidebar's preview may stay)
    }

    @Test
    fun aMembersTurnIsStoppedThenRetriedAndHandedToAnotherMemberAndTheChatMarkedUnreadAndRead() {
        val ada = member("Ada")
        val bob = member("Bob")
        val crew = group("Crew", ada, bob)
        openTeam()
        open("Crew")
        field("发消息…").performTextInput("run `touch k4.txt`")
        tap("发送", description = true)
        // Stopping Ada's running turn marks it as cancelled in the chat.
        tap("Ada 处理中 · 停止")
        shown("Ada · 已取消", substring = true)
        app.compose.onAllNodesWithText("run `touch k4.txt`").onLast().performTouchInput { longClick() }
        tap("重试")
        // Retry sends the same text again, so it now appears twice.
        app.until { messages(crew).count { it.getString("content") == "run `touch k4.txt`" } == 2 }
        app.compose.onAllNodesWithText("run `touch k4.txt`").onLast().performTouchInput { longClick() }
        tap("交给 Bob 回复")
        // Handing the message to Bob produces a message addressed to Bob only.
        app.until { messages(crew).any { it.getJSONArray("to").strings() == listOf("Bob") } }
        tap("返回", description = true)
        tap("Crew 更多", description = true)
        tap("标为未读")
        // Marked unread from the sidebar menu, Crew has one unread message on the desktop; marked
        // read, it has zero.
        app.until { sidebar().first { it.getString("name") == "Crew" }.getInt("unread_count") == 1 }
        tap("Crew 更多", description = true)
        tap("标为已读")
        app.until { sidebar().first { it.getString("name") == "Crew" }.getInt("unread_count") == 0 }
    }

    @Test
    fun aPendingCardIsApprovedFromTheChatOrAppliedFromItsMessage() {
        member("Ada")
        openTeam()
        open("Ada")
        field("发消息…").performTextInput("run `touch k5.txt`")
        tap("发送", description = true)
        // Approving the card in the chat runs the command in the project folder, so the file
        // appears there.
        tap("批准")
        shown("Ran `touch k5.txt`", substring = true)
        assertTrue(app.projectDir.resolve("k5.txt").exists())
        field("发消息…").performTextInput("run `touch k4.txt`")
        tap("发送", description = true)
        shown("[审批] Allow running `touch k4.txt`?")
        // The second request is applied from its approval message instead of from a card.
        tap("应用")
        shown("Ran `touch k4.txt`", substring = true)
        assertTrue(app.projectDir.resolve("k4.txt").exists())
    }

    // A dialog with a text field never gets idle above 320dp under Robolectric (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun aGroupIsCreatedRenamedColouredLedTrimmedAndDeleted() {
        val ada = member("Ada")
        val bob = member("Bob")
        group("Alpha", ada, bob)
        openTeam()
        tap("新建群组", description = true)
        field("群名称").performTextInput("Ops")
        tap("创建")
        shown("Ops")
        // The new group exists on the desktop as a sidebar item of kind group.
        assertTrue(sidebar().any { it.getString("name") == "Ops" && it.getString("kind") == "group" })
        tap("Alpha 更多", description = true)
        tap("标签颜色：琥珀")
        // The colour menu item sets the group's tag colour to amber on the desktop.
        app.until { sidebar().first { it.getString("name") == "Alpha" }.optString("tag_color") == "amber" }
        open("Alpha")
        tap("聊天设置", description = true)
        shown("群内助手 (2)")
        tap("Ada 更多", description = true)
        tap("设为群负责人")
        tap("Bob 更多", description = true)
        tap("移出本群")
        // Making Ada lead and removing Bob both reach the desktop: Ada becomes lead and one member
        // remains.
        app.until { spaceOf("Alpha").let { it.getString("lead_member_id") == ada.getString("member_id") } }
        app.until { desk("space.listMembers", "spaceId" to spaceOf("Alpha").getString("space_id")).getJSONArray("members").length() == 1 }
        tap("设置")
        field("群名称").performTextReplacement("Alpha 2")
        tap("保存")
        app.until { sidebar().any { it.getString("name") == "Alpha 2" } }
        tap("删除群")
        // After the renamed group is deleted, no sidebar item has a name starting with Alpha,
        // while Ops remains.
        app.until { sidebar().none { it.getString("name").startsWith("Alpha") } }
        shown("Ops")
    }

    // A dialog with a text field never gets idle above 320dp under Robolectric (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun contactGroupsHoldAssistantsWhichAreMadeSupervisorsAndDeletedAndAreRenamed() {
        val ada = member("Ada")
        member("Bob")
        openTeam()
        tap("新建分组", description = true)
        field("群名称").performTextInput("Core")
        tap("创建")
        shown("Core (0)")
        tap("Bob 更多", description = true)
        tap("移至分组：Core")
        shown("Core (1)")
        tap("Ada 更多", description = true)
        tap("设为主管")
        // Ada's supervisor flag is read back from her member record.
        app.until { sidebar().first { it.getString("name") == "Ada" }.getJSONObject("member").getBoolean("is_supervisor") }
        tap("Bob 更多", description = true)
        tap("删除助手")
        app.until { sidebar().none { it.getString("name") == "Bob" } }
        buttonBeside("Core (0)").performClick()
        tap("重命名分组")
        field("群名称").performTextReplacement(" ")
        // A blank name keeps the confirm button disabled.
        find("确定").onLast().assertIsNotEnabled()
        field("群名称").performTextReplacement("Crew")
        tap("确定")
        shown("Crew (0)")
        assertEquals("Crew", desk("contactGroup.list").getJSONArray("groups").getJSONObject(0).getString("name"))
        buttonBeside("Crew (0)").performClick()
        tap("删除分组")
        app.until { desk("contactGroup.list").getJSONArray("groups").length() == 0 }
        // Deleting the contact group keeps Ada's direct thread in the sidebar.
        assertTrue(sidebar().any { it.getString("thread_id") == "direct:" + ada.getString("member_id") })
    }

    @Test
    fun anAssistantIsCreatedWithItsAvatarShapeAndAsSupervisorOrIntoAGroup() {
        val alpha = group("Alpha")
        openTeam()
        tap("新建助手", description = true)
        field("名称").performTextInput("Cleo")
        tap("爱心")
        // The supervisor switch is the unlabelled control beside its label, and it is scrolled
        // into view first.
        inView(buttonBeside("设为主管（置顶）")).performClick()
        tap("创建")
        shown("Cleo")
        val cleo = sidebar().first { it.getString("name") == "Cleo" }.getJSONObject("member")
        assertTrue(cleo.getBoolean("is_supervisor"))
        // The avatar is stored as a JSON string whose shape is heart.
        assertEquals("heart", JSONObject(cleo.getString("avatar")).getString("shape"))
        open("Alpha")
        tap("聊天设置", description = true)
        tap("新建群内助手")
        field("名称").performTextInput("Dora")
        tap("创建")
        shown("群内助手 (1)")
        // An assistant created from the chat settings becomes the group's only member.
        assertEquals(listOf("Dora"), desk("space.listMembers", "spaceId" to alpha).getJSONArray("members").objects().map { it.getString("nickname") })
    }

    @Test
    fun aMemberIsPulledIntoAGroupAndItsSessionOpens() {
        val ada = member("Ada")
        group("Alpha")
        openTeam()
        open("Alpha")
        tap("聊天设置", description = true)
        tap("拉入 Ada")
        shown("群内助手 (1)")
        tap("Ada 更多", description = true)
        tap("查看本群会话")
        // Opening the group's session makes the app observe Ada's conversation.
        app.until { app.model.currentObservedConversationId() == ada.getString("conversation_id") }
    }

    @Test
    fun theDetailSheetKeepsPersonaMemoryTopicsAndCollection() {
        val ada = member("Ada")
        val direct = "direct:" + ada.getString("member_id")
        openTeam()
        open("Ada")
        tap("聊天设置", description = true)
        app.run(1_000)
        field("描述助手的身份、语气与职责…").performTextInput("A careful reviewer")
        tap("保存配置")
        // The persona is saved into the member's config as persona_prompt.
        app.until { desk("member.config.get", "memberId" to ada.getString("member_id")).getJSONObject("config").optString("persona_prompt") == "A careful reviewer" }
        tap("记忆与收藏")
        field("添加一条记忆...").performTextInput("Ships on Fridays")
        tap("添加")
        shown("Ships on Fridays")
        tap("主题")
        field("Slug").performTextInput("release")
        field("Content").performTextInput("Tag then publish")
        tap("Create topic")
        shown("知识主题 (1)")
        tap("收藏")
        field("Nombre del documento").performTextInput("Notes")
        field("Contenido (texto)").performTextInput("Remember the tag")
        tap("Añadir documento")
        shown("空间收藏 (1)")
        val memory = desk("space.memory.view", "spaceId" to direct)
        assertEquals("Ships on Fridays", memory.getJSONArray("facts").getJSONObject(0).getString("content"))
        assertEquals("Tag then publish", memory.getJSONArray("topics").getJSONObject(0).getString("content"))
        // Memory facts, topics and collection items all land in the direct thread's records on the
        // desktop.
        assertEquals("Remember the tag", desk("space.listCollection", "spaceId" to direct).getJSONArray("items").getJSONObject(0).getString("text_content"))
        tap("会话")
        tap("在聊天中打开该助手会话")
        app.until { app.model.currentObservedConversationId() == ada.getString("conversation_id") }
    }

    @Test
    fun rolesAndTeamsAreAddedAndDeleted() {
        app.host.addTeam("Night shift")
        openTeam()
        tap("角色与团队", description = true)
        field("Role name").performTextInput("Reviewer")
        field("Prompt").performTextInput("Review every diff")
        tap("Add role")
        shown("已有角色 (1)")
        // The role's prompt is stored as typed, and the unlabelled button on the role's row
        // deletes it.
        assertEquals("Review every diff", desk("role.list").getJSONArray("roles").getJSONObject(0).getString("prompt"))
        buttonBeside("Reviewer", substring = true).performClick()
        app.until { desk("role.list").getJSONArray("roles").length() == 0 }
        tap("团队")
        field("Team name").performTextInput("Day shift")
        tap("Create team")
        // The team added before the test and the new one make two.
        shown("已有团队 (2)")
        buttonBeside("Night shift").performClick()
        // Deleting Night shift leaves only Day shift.
        app.until { desk("team.list").getJSONArray("teams").objects().map { it.getString("name") } == listOf("Day shift") }
    }

    @Test
    fun aLeadTheDesktopRefusesIsNotShown() {
        val ada = member("Ada")
        val bob = member("Bob")
        val alpha = group("Alpha", ada, bob)
        openTeam()
        open("Alpha")
        tap("聊天设置", description = true)
        shown("群内助手 (2)")
        // Bob is removed on the desktop without the app being told, so the app still lists him
        // when asked to make him lead.
        desk("space.removeMember", "spaceId" to alpha, "memberId" to bob.getString("member_id"))
        tap("Bob 更多", description = true)
        tap("设为群负责人")
        app.run(1_500)
        // The desktop refuses him as lead, and no lead label is shown.
        assertTrue(find("群负责人").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aFailedCreateKeepsTheAssistantSheetAndItsInput() {
        openTeam()
        tap("新建助手", description = true)
        field("名称").performTextInput("Cleo")
        // Removing the first workspace makes the create fail, and it is put back after the app has
        // run for 1.5 s.
        val held = app.host.desktop { workspaces.removeAt(0) }
        tap("创建")
        app.run(1_500)
        app.host.desktop { workspaces.add(0, held) }
        // The sheet is still open with "Cleo" in it, so tapping create again succeeds.
        shown("Cleo")
        tap("创建")
        app.until { sidebar().any { it.getString("name") == "Cleo" } }
    }

    @Test
    fun aFailedAnswerKeepsItsText() {
        val ada = member("Ada")
        openTeam()
        open("Ada")
        field("发消息…").performTextInput("Ship now or later?")
        tap("发送", description = true)
        shown("输入你的回答…")
        val id = ada.getString("conversation_id")
        field("输入你的回答…").performTextInput("tomorrow")
        // The answer fails while the conversation is out of the desktop, and after it is put back
        // "tomorrow" is still in the field.
        val held = app.host.desktop { conversations.remove(id)!! }
        tap("发送")
        app.run(1_000)
        app.host.desktop { conversations[id] = held }
        shown("tomorrow")
    }

    // ---- helpers ----

    private val workspaceId get() = app.host.desktop { workspaces.first().id }

    /** A collaboration operation as the desktop itself runs it. */
    private fun desk(operation: String, vararg input: Pair<String, Any?>): JSONObject =
        app.host.desktop { collaboration.call(operation, json("workspaceId" to workspaceId, *input)) } as JSONObject

    /**
     * Creates the member, reads its record from member.list, and adds member_id and
     * conversation_id from the create reply, which later steps use to address it.
     */
    private fun member(name: String, vararg extra: Pair<String, Any?>) = desk("space.createMember", "nickname" to name, *extra)
        .let { created -> desk("member.list").getJSONArray("members").objects().first { it.getString("id") == created.getString("member_id") }
            .put("member_id", created.getString("member_id")).put("conversation_id", created.getString("conversation_id")) }

    /**
     * Creates the group, adds each given member by its conversation id and name, and returns the
     * space id.
     */
    private fun group(name: String, vararg members: JSONObject): String = desk("space.create", "name" to name).getString("space_id").also { id ->
        members.forEach { desk("space.addMember", "spaceId" to id, "conversationId" to it.getString("conversation_id"), "nickname" to it.getString("name")) }
    }

    private fun messages(spaceId: String) = desk("space.listMessages", "spaceId" to spaceId).getJSONArray("messages").objects()
    private fun sidebar() = desk("thread.listSidebar").getJSONArray("items").objects()
    private fun spaceOf(name: String) = desk("space.list").getJSONArray("spaces").objects().first { it.getString("name") == name }

    /**
     * Launches the app paired, waits for the first screen, then clicks the last node with the
     * tab's text.
     */
    private fun openTeam() {
        app.launchPaired()
        app.untilShown("看板")
        app.compose.onAllNodesWithText("协作").onLast().performClick()
    }

    private fun open(name: String) {
        shown(name)
        app.compose.onNodeWithTextFirst(name).performClick()
        // The chat settings button confirms that the chat itself is open.
        shown("聊天设置", description = true)
    }

    /**
     * AppHarness.until throws IllegalStateException on timeout. This turns it into an
     * AssertionError that carries the semantics tree of every root, showing what was on screen
     * instead.
     */
    private fun shown(text: String, substring: Boolean = false, description: Boolean = false) = try {
        app.until { find(text, substring, description).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: IllegalStateException) {
        val roots = app.compose.onAllNodes(isRoot())
        throw AssertionError("'$text' not shown:\n" + roots.fetchSemanticsNodes().indices.joinToString("\n") { roots[it].printToString() }, e)
    }

    private fun find(text: String, substring: Boolean = false, description: Boolean = false) =
        if (description) app.compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(text, substring))
        else app.compose.onAllNodesWithText(text, substring)

    private fun tap(text: String, description: Boolean = false) {
        shown(text, description = description)
        // The last match is clicked, and the 300 ms run afterwards lets the click take effect
        // before the next lookup.
        val node = inView(find(text, description = description).onLast())
        node.performClick()
        app.run(300)
    }

    private fun field(label: String): SemanticsNodeInteraction {
        shown(label, substring = true)
        // Matches the last editable node whose text contains the label, such as its placeholder or
        // label text.
        return inView(app.compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onLast())
    }

    /** A node past the screen's edge (in a sheet or a row taller or wider than the screen) is scrolled to first. */
    private fun inView(node: SemanticsNodeInteraction) = node.also {
        val metrics = app.app.resources.displayMetrics
        val node = it.fetchSemanticsNode()
        // A node at y 1500 that is 200 px tall on a 1600 px screen ends at 1700, past 1600, so it
        // is scrolled to; a node fully inside the screen is left alone.
        if (node.positionInRoot.y + node.size.height > metrics.heightPixels || node.positionInRoot.x + node.size.width > metrics.widthPixels) it.performScrollTo()
    }

    /** The unlabelled button on the row of [text]. */
    private fun buttonBeside(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        val row = find(text, substring).onLast().fetchSemanticsNode().boundsInRoot
        val buttons = app.compose.onAllNodes(hasClickAction())
        // Candidates are clickable nodes with no text, whose centre lies within 24 px above or
        // below the row and whose left edge is at or past the row's right edge. The last such node
        // is returned.
        val index = buttons.fetchSemanticsNodes().indexOfLast { node ->
            node.boundsInRoot.center.y in row.top - 24..row.bottom + 24 && SemanticsProperties.Text !in node.config && node.boundsInRoot.left >= row.right
        }
        return buttons[index]
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithTextFirst(text: String) = onAllNodesWithText(text).onFirst()
}

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
private fun JSONArray.strings() = (0 until length()).map { getString(it) }
