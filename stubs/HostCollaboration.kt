// Part of the desktop host stand-in (DesktopHostStub): the collaboration_call operations. Spaces
// (groups, and one direct thread "direct:<memberId>" per member) hold messages, memory facts and
// topics, and collection items; members are agent conversations, so a message to a member runs
// the stand-in's agent there and its reply is posted back. A member's pending permission or
// question shows in its space as a card, also embedded in a message of its agent, until card.resolve answers it.
package dev.qualatia.stubs

import org.json.JSONObject

internal class HostCollaboration(private val host: HostConversations) {
    class Member(val id: String, val workspaceId: String, var name: String, val conversationId: String, val agentId: String,
                 val description: String, var avatar: String?, var color: String?, var persona: String?) {
        var isSupervisor = false
        var groupId: String? = null
    }

    class Message(val id: String, val seq: Long, val senderKind: String, val senderName: String, val agentId: String?,
                  val content: String, val to: List<String>, val inReplyTo: String?, val operationId: String?) {
        val createdAt = isoNow()
        val reactions = mutableListOf<Pair<String, String>>()
        /** A user message's delivery to each member it went to: member id to queued|processing|replied|cancelled. */
        val receipts = linkedMapOf<String, String>()
    }

    class Space(val id: String, val workspaceId: String, var name: String, val kind: String) {
        var tagColor: String? = null
        var leadMemberId: String? = null
        var groupId: String? = null
        var readSeq = 0L
        var factSeq = 0
        val members = linkedMapOf<String, String>()
        val messages = mutableListOf<Message>()
        val scheduled = mutableListOf<JSONObject>()
        val facts = mutableListOf<JSONObject>()
        val topics = linkedMapOf<String, JSONObject>()
        val collection = mutableListOf<JSONObject>()
    }

    private val members = linkedMapOf<String, Member>()
    private val spaces = linkedMapOf<String, Space>()
    private val groups = mutableListOf<JSONObject>()
    private val roles = mutableListOf<JSONObject>()
    private val teams = mutableListOf<JSONObject>()

    fun addTeam(name: String, summary: String) = newId("team_").also { teams += json("id" to it, "name" to name, "summary" to summary) }

    fun call(operation: String, input: JSONObject): Any? {
        deliverDue()
        val workspaceId = input.optString("workspaceId")
        val ok = json("ok" to true)
        return when (operation) {
            "thread.listSidebar" -> json("items" to spaces.values.filter { it.workspaceId == workspaceId }.map(::sidebarItem))
            "member.list" -> json("members" to members.values.filter { it.workspaceId == workspaceId }.map {
                json("id" to it.id, "name" to it.name, "description" to it.description, "agentId" to it.agentId)
            })
            "space.list" -> json("spaces" to spaces.values.filter { it.workspaceId == workspaceId && it.kind == "group" }.map {
                json("space_id" to it.id, "name" to it.name, "lead_member_id" to it.leadMemberId)
            })
            "space.listMembers" -> json("members" to space(input).let { space ->
                space.members.map { (id, nickname) -> memberJson(members.getValue(id)).put("nickname", nickname).put("kind", "agent") }
            })
            "space.listMessages" -> listMessages(space(input), input)
            "space.submit", "space.post" -> ok.also { post(space(input), input) }
            "space.react" -> ok.also {
                val message = message(space(input), input.optString("messageId"))
                val reaction = input.optString("emoji") to "user"
                if (!message.reactions.remove(reaction)) message.reactions += reaction
            }
            "thread.markRead" -> ok.also { space(input).let { it.readSeq = input.optLong("seq", it.messages.lastOrNull()?.seq ?: 0) } }
            "thread.markUnread" -> ok.also { space(input).let { it.readSeq = (it.messages.lastOrNull()?.seq ?: 1) - 1 } }
            "space.create" -> newSpace(workspaceId, input.optString("name"), "group").let { json("space_id" to it.id) }
            "space.update" -> ok.also {
                val space = space(input)
                if (input.has("tagColor")) space.tagColor = input.str("tagColor")
                input.str("name")?.let { space.name = it }
            }
            "space.delete" -> ok.also { spaces.remove(space(input).id) }
            "space.setLead" -> ok.also {
                val space = space(input)
                space.leadMemberId = input.str("memberId")?.also { if (it !in space.members) throw HttpError(400, "$it is not in ${space.id}") }
            }
            "space.addMember" -> ok.also {
                val member = members.values.firstOrNull { it.conversationId == input.optString("conversationId") }
                    ?: throw HttpError(404, "no member for conversation ${input.optString("conversationId")}")
                space(input).members[member.id] = input.str("nickname") ?: member.name
            }
            "space.removeMember" -> ok.also { space(input).members.remove(member(input).id) }
            "space.cancelTurn" -> ok.also {
                val member = member(input)
                host.cancelTurn(host.conversation(member.conversationId))
                space(input).messages.lastOrNull { it.receipts[member.id] == "processing" }?.receipts?.put(member.id, "cancelled")
            }
            "space.deleteMessage" -> ok.also { space(input).let { it.messages.remove(message(it, input.optString("messageId"))) } }
            "member.create", "space.createMember" -> createMember(input).let { json("conversation_id" to it.conversationId, "member_id" to it.id) }
            "member.update" -> ok.also {
                val member = member(input)
                member.isSupervisor = input.optBoolean("isSupervisor")
                input.str("name")?.let { member.name = it }
                input.str("personaPrompt")?.let { member.persona = it }
                input.str("avatar")?.let { member.avatar = it }
                input.str("color")?.let { member.color = it }
            }
            "member.delete" -> ok.also {
                val member = members.remove(member(input).id)!!
                spaces.remove("direct:${member.id}")
                spaces.values.forEach { it.members.remove(member.id) }
            }
            "member.session.resolve" -> json("conversationId" to member(input).conversationId)
            "member.config.get" -> member(input).let { member ->
                json("config" to json("agent_id" to member.agentId, "mode_id" to host.conversation(member.conversationId).modeId, "persona_prompt" to member.persona))
            }
            "card.resolve" -> ok.also { resolveCard(input) }
            "space.memory.view" -> space(input).let { json("facts" to it.facts, "topics" to it.topics.values.toList()) }
            "space.memory.add" -> ok.also { space(input).let { addFact(it, input.optString("content"), input.optString("scope", "thread"), "user") } }
            "space.memory.delete", "space.memory.remove" -> ok.also {
                val id = input.optInt("factId", input.optInt("id"))
                if (!space(input).facts.removeAll { it.optInt("id") == id }) throw HttpError(404, "no fact $id")
            }
            "space.memory.writeTopic" -> ok.also {
                val content = input.optString("content")
                space(input).topics[input.optString("topic")] = json("topic" to input.optString("topic"), "title" to input.optString("title"),
                    "preview" to content.lineSequence().first().take(120), "content" to content)
            }
            "space.memory.deleteTopic" -> ok.also { space(input).topics.remove(input.optString("topic")) ?: throw HttpError(404, "no topic") }
            "space.memory.distillMessage" -> ok.also {
                val space = space(input)
                addFact(space, message(space, input.optString("messageId")).content.take(500), "thread", "distilled")
            }
            "space.listCollection" -> json("items" to space(input).collection)
            "space.addCollectionItem" -> ok.also {
                val space = space(input)
                val text = input.str("textContent")?.takeIf { it.isNotBlank() } ?: input.str("sourceMessageId")?.let { message(space, it).content }
                space.collection += json("id" to newId("item_"), "space_id" to space.id, "creator_nickname" to "You", "item_kind" to input.optString("kind", "text"),
                    "name" to input.optString("name"), "note" to "", "text_content" to text, "created_at" to isoNow())
            }
            "space.removeCollectionItem" -> ok.also {
                if (spaces.values.none { space -> space.collection.removeAll { it.optString("id") == input.optString("itemId") } }) throw HttpError(404, "no item")
            }
            "contactGroup.list" -> json("groups" to groups.filter { it.optString("workspace_id") == workspaceId })
            "contact.createGroup" -> newId("group_").let { id ->
                groups += json("group_id" to id, "workspace_id" to workspaceId, "name" to input.optString("name"), "sort_order" to groups.size)
                json("group_id" to id)
            }
            "contact.deleteGroup" -> ok.also {
                val id = input.optString("groupId")
                if (!groups.removeAll { it.optString("group_id") == id }) throw HttpError(404, "no group $id")
                members.values.filter { it.groupId == id }.forEach { it.groupId = null }
                spaces.values.filter { it.groupId == id }.forEach { it.groupId = null }
            }
            "contact.renameGroup" -> ok.also {
                groups.firstOrNull { it.optString("group_id") == input.optString("groupId") }?.put("name", input.optString("name")) ?: throw HttpError(404, "no group")
            }
            "contact.moveToGroup" -> ok.also {
                val groupId = input.str("groupId")?.takeIf { it.isNotBlank() }
                if (groupId != null && groups.none { it.optString("group_id") == groupId }) throw HttpError(404, "no group $groupId")
                val id = input.optString("entryId")
                if (input.optString("entryType") == "member") member(json("memberId" to id)).groupId = groupId else space(json("spaceId" to id)).groupId = groupId
            }
            "role.list" -> json("roles" to roles.filter { it.optString("workspaceId") == workspaceId }.map { role ->
                role.put("teamName", teams.firstOrNull { it.optString("id") == role.str("teamId") }?.optString("name"))
            })
            "role.create" -> newId("role_").let { id ->
                roles += json("id" to id, "workspaceId" to workspaceId, "name" to input.optString("name"), "description" to input.str("description"),
                    "prompt" to input.optString("systemPrompt"), "agentId" to HostConversations.AGENTS[0].first)
                json("id" to id)
            }
            "role.delete" -> ok.also { if (!roles.removeAll { it.optString("id") == input.optString("roleId") }) throw HttpError(404, "no role") }
            "team.list" -> json("teams" to teams)
            "team.create" -> newId("team_").also { teams += json("id" to it, "name" to input.optString("name"), "summary" to input.str("description"), "memberIds" to input.optJSONArray("memberIds")) }
                .let { json("id" to it) }
            "team.delete" -> ok.also {
                val id = input.optString("teamId")
                if (!teams.removeAll { it.optString("id") == id }) throw HttpError(404, "no team $id")
                roles.filter { it.str("teamId") == id }.forEach { it.remove("teamId") }
            }
            else -> throw HttpError(404, "collaboration operation '$operation' is not registered")
        }
    }

    /** The member's agent replied in [spaceId], or [asking] posts its pending card there first: the text becomes a message there. */
    fun agentReply(conversation: HostConversations.Conversation, spaceId: String, text: String, asking: Boolean = false) {
        val space = spaces[spaceId] ?: return
        val member = members.values.firstOrNull { it.conversationId == conversation.id } ?: return
        val asked = space.messages.firstOrNull { it.receipts[member.id] in WAITING }?.also { if (!asking) it.receipts[member.id] = "replied" }
        addMessage(space, "agent", space.members[member.id] ?: member.name, member.agentId, text, emptyList(),
            (asked ?: space.messages.lastOrNull { it.senderKind == "user" })?.id, null)
    }

    private fun space(input: JSONObject): Space {
        val id = input.str("spaceId") ?: input.str("threadId")
        return spaces[id] ?: throw HttpError(404, "space $id not found")
    }

    private fun member(input: JSONObject): Member = members[input.str("memberId")] ?: throw HttpError(404, "member ${input.str("memberId")} not found")

    private fun message(space: Space, id: String) = space.messages.firstOrNull { it.id == id } ?: throw HttpError(404, "message $id not found")

    private fun newSpace(workspaceId: String, name: String, kind: String, id: String = newId("space_")): Space {
        host.workspace(workspaceId)
        return Space(id, workspaceId, name, kind).also { spaces[id] = it }
    }

    private fun createMember(input: JSONObject): Member {
        val role = roles.firstOrNull { it.optString("id") == input.str("roleId") }
        val name = input.str("nickname") ?: input.optString("name")
        val agentId = input.str("agentId") ?: role?.optString("agentId") ?: HostConversations.AGENTS[0].first
        val conversation = host.newConversation(host.workspace(input.str("workspaceId")), agentId, name)
        val member = Member(newId("m_"), conversation.workspace.id, name, conversation.id, agentId,
            input.str("description") ?: role?.str("description").orEmpty(), input.str("avatar"), input.str("color"),
            input.str("personaPrompt") ?: role?.str("prompt"))
        member.isSupervisor = input.optBoolean("isSupervisor")
        members[member.id] = member
        newSpace(member.workspaceId, name, "dm", "direct:${member.id}").members[member.id] = name
        return member
    }

    private fun memberJson(member: Member) = json("member_id" to member.id, "name" to member.name, "avatar" to member.avatar,
        "color" to member.color, "conversation_id" to member.conversationId, "agent_id" to member.agentId, "is_supervisor" to member.isSupervisor)

    private fun sidebarItem(space: Space): JSONObject {
        val last = space.messages.lastOrNull()
        val member = if (space.kind == "dm") space.members.keys.firstOrNull()?.let { members[it] } else null
        return json("thread_id" to space.id, "kind" to space.kind, "space_id" to space.id, "name" to space.name, "tag_color" to space.tagColor,
            "last_message" to last?.let { json("seq" to it.seq, "preview" to it.content.take(120), "origin" to it.senderKind, "created_at" to it.createdAt) },
            "last_activity_at" to last?.createdAt, "unread_count" to space.messages.count { it.seq > space.readSeq },
            "members_preview" to space.members.keys.mapNotNull { members[it] }.map(::memberJson), "member_count" to space.members.size,
            "member" to member?.let(::memberJson), "group_id" to (member?.groupId ?: space.groupId))
    }

    private fun listMessages(space: Space, input: JSONObject): JSONObject {
        val limit = input.optInt("limit", 80)
        val all = space.messages
        val page = when {
            input.has("beforeSeq") -> all.filter { it.seq < input.optLong("beforeSeq") }.takeLast(limit)
            input.has("sinceSeq") -> all.filter { it.seq > input.optLong("sinceSeq") }.take(limit)
            else -> all.takeLast(limit)
        }
        return json("messages" to page.map { m ->
            json("id" to m.id, "seq" to m.seq, "origin" to m.senderKind, "in_reply_to" to m.inReplyTo, "operationId" to m.operationId,
                "senderKind" to m.senderKind, "senderName" to m.senderName, "agentId" to m.agentId, "content" to m.content, "to" to m.to,
                "createdAt" to m.createdAt, "reactions" to m.reactions.map { (emoji, actor) -> json("emoji" to emoji, "actor" to actor) },
                "receipts" to m.receipts.map { (id, state) -> json("conversation_id" to members[id]?.conversationId, "nickname" to space.members[id], "state" to state) })
        }, "scheduled" to space.scheduled, "cards" to cards(space), "hasMoreBefore" to (page.firstOrNull()?.let { it.seq > all.first().seq } ?: false),
            "oldestSeq" to page.firstOrNull()?.seq,
            "conversationId" to if (space.kind == "dm") space.members.keys.firstOrNull()?.let { members[it]?.conversationId } else null)
    }

    private fun addMessage(space: Space, kind: String, sender: String, agentId: String?, content: String, to: List<String>, inReplyTo: String?, operationId: String?) =
        Message(newId("msg_"), (space.messages.lastOrNull()?.seq ?: 0) + 1, kind, sender, agentId, content, to, inReplyTo, operationId)
            .also { space.messages += it }

    private fun post(space: Space, input: JSONObject) {
        val delay = input.optLong("delaySeconds")
        if (delay > 0) {
            space.scheduled += json("id" to newId("later_"), "space_id" to space.id, "content" to input.optString("content"),
                "deliver_at" to java.time.Instant.now().plusSeconds(delay).toString(), "status" to "scheduled", "to" to input.optJSONArray("to"),
                "inReplyTo" to input.str("inReplyTo"), "operationId" to input.str("operationId"))
            return
        }
        val operationId = input.str("operationId")
        if (operationId != null && space.messages.any { it.operationId == operationId }) return
        val content = input.optString("content")
        val to = input.optJSONArray("to").strings().map { space.members[it] ?: it }
        val message = addMessage(space, "user", "You", null, content, to, input.str("inReplyTo"), operationId)
        space.readSeq = message.seq
        val targets = when {
            to.isNotEmpty() -> space.members.filter { (_, nickname) -> nickname in to }.keys
            space.kind == "dm" -> space.members.keys
            else -> space.members.filter { (_, nickname) -> "@$nickname" in content }.keys
                .ifEmpty { setOfNotNull(space.leadMemberId) }.ifEmpty { space.members.keys }
        }
        targets.toList().forEach { id ->
            val conversation = host.conversation(members.getValue(id).conversationId)
            message.receipts[id] = if (conversation.turn == null) "processing" else "queued"
            host.submit(conversation, content, space.id)
        }
    }

    private fun deliverDue() = spaces.values.forEach { space ->
        space.scheduled.filter { java.time.Instant.parse(it.optString("deliver_at")).isBefore(java.time.Instant.now()) }.forEach {
            space.scheduled -= it
            post(space, it.put("delaySeconds", 0))
        }
    }

    /** A pending permission or question of a member's turn started from this space. */
    private fun cards(space: Space) = space.members.keys.mapNotNull { members[it] }.mapNotNull { member ->
        val conversation = host.conversations[member.conversationId] ?: return@mapNotNull null
        val turn = conversation.turn?.takeIf { it.replySpace == space.id } ?: return@mapNotNull null
        val pending = turn.pending ?: return@mapNotNull null
        json("id" to "${conversation.id}/${pending.id}", "kind" to if (pending.kind == "permission") "approval" else "ask", "status" to "pending",
            "payload" to json("action" to "Run a command", "command" to pending.command, "reason" to "${member.name} asks first",
                "question" to pending.prompt, "options" to pending.options))
    }

    private fun resolveCard(input: JSONObject) {
        val (conversationId, pendingId) = input.optString("cardId").split('/').takeIf { it.size == 2 } ?: throw HttpError(404, "no card")
        val conversation = host.conversation(conversationId)
        val declined = input.optBoolean("declined")
        if (conversation.turn?.pending?.kind == "permission") {
            val allowed = !declined && input.str("decision")?.let { it.startsWith("reject") || it.startsWith("deny") } != true
            host.respondPermission(conversation, pendingId, if (allowed) json("kind" to "selected", "option_id" to "allow_once") else json("kind" to "cancelled"))
        } else {
            val answer = input.str("answer") ?: input.str("decision")
            host.respondQuestion(conversation, pendingId, if (declined || answer == null) json("action" to "decline")
                else json("action" to "accept", "content" to json("text" to answer)))
        }
    }

    private companion object { val WAITING = setOf("queued", "processing") }

    private fun addFact(space: Space, content: String, scope: String, origin: String) {
        space.facts += json("id" to ++space.factSeq, "content" to content, "scope" to scope, "origin" to origin)
    }
}
