// Part of the desktop host stand-in (DesktopHostStub): projects, workspaces backed by real folders,
// conversations with events, timeline rows and usage, and the POST /api/v1/call/<command> table.
// Its agent is plain and rule-based: a prompt gets a reply computed from its text; a prompt that
// asks to run `a command` first raises permission_requested and runs the command in the workspace
// folder if allowed; a prompt ending in "?" raises question_requested and goes on with the answer.
package dev.qualatia.stubs

import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal class HostConversations(private val host: DesktopHostStub, val planTokenLimit: Long) {
    class Project(val id: String, val name: String, val dir: File)

    class Workspace(val id: String, val projectId: String, val name: String, val branch: String?, val dir: File) {
        /** The files as they were when the workspace was made: the base of its diff. */
        val baseline = readFiles(dir)
    }

    class Usage(val at: Long, val agentId: String, val model: String, val input: Long, val output: Long)

    class Pending(val id: String, val kind: String, val command: String?, val prompt: String, val options: List<String>)

    class Turn(val id: String, val prompt: String, val replySpace: String?) {
        var pending: Pending? = null
        val steers = mutableListOf<String>()
        val blocks = mutableListOf<JSONObject>()
    }

    class Queued(val id: String, val text: String, val replySpace: String?, val sortKey: Long) { var revision = 1L }

    inner class Conversation(val id: String, var workspace: Workspace, var agentId: String, var title: String?) {
        var status = "todo"
        var pinnedAt: String? = null
        val createdAt = isoNow()
        var updatedAt = createdAt
        var firstPrompt: String? = null
        var modeId = MODES[0]
        var model = MODELS[0]
        var effort = EFFORTS[1]
        val events = mutableListOf<JSONObject>()
        val rows = linkedMapOf<String, JSONObject>()
        var revision = 0L
        var turnCount = 0
        var turn: Turn? = null
        val queue = mutableListOf<Queued>()
        var alwaysAllow = false
        var waitingPrompt: String? = null
        var autoResume = false
        var continuationPrompt: String? = null
        val usage = mutableListOf<Usage>()
        val history = mutableListOf<Pair<String, String>>()
        val artifacts = linkedSetOf<String>()
        val abortedSideChats = mutableSetOf<String>()

        fun emit(kind: String, payload: JSONObject) {
            val event = json("sequence" to events.size + 1L, "kind" to kind, "payload" to payload)
            events += event
            updatedAt = isoNow()
            host.publish(id, event)
        }

        fun row(id: String, row: JSONObject) { rows[id] = json("row_id" to id, "revision" to ++revision, "row" to row) }

        fun turnRow(turnId: String, role: String, phase: String, blocks: List<JSONObject>) = row("$turnId:$role", json("kind" to "message_turn",
            "phase" to phase, "turn" to json("id" to turnId, "role" to role, "model" to model, "blocks" to blocks)))

        fun summary() = json("id" to id, "workspaceId" to workspace.id, "title" to title, "agentId" to agentId,
            "status" to status, "updatedAt" to updatedAt, "pinned" to (pinnedAt != null))
    }

    val projects = mutableListOf<Project>()
    val workspaces = mutableListOf<Workspace>()
    val conversations = linkedMapOf<String, Conversation>()
    val collaboration = HostCollaboration(this)

    fun addProject(name: String, dir: File): String {
        val project = Project(newId("proj_"), name, dir.absoluteFile).also { projects += it }
        workspaces += Workspace(newId("ws_"), project.id, "main", "main", project.dir)
        return project.id
    }

    fun workspace(id: String?) = workspaces.firstOrNull { it.id == id } ?: throw HttpError(404, "workspace $id not found")

    fun conversation(id: String?) = conversations[id] ?: throw HttpError(404, "conversation $id not found")

    private fun conv(args: JSONObject) = conversation(args.str("conversationId") ?: args.str("sessionId"))

    fun newConversation(workspace: Workspace, agentId: String, title: String?): Conversation {
        if (AGENTS.none { it.first == agentId }) throw HttpError(400, "unknown agent $agentId")
        val c = Conversation(newId("conv_"), workspace, agentId, title).also { conversations[it.id] = it }
        c.emit("conversation_created", json("title" to title))
        c.emit("agent_binding_started", json("agent_id" to agentId, "workspace_id" to workspace.id))
        c.emit("agent_binding_ready", JSONObject())
        return c
    }

    fun offline(conversationId: String, after: Long) = conversation(conversationId).events.drop(after.toInt())

    fun snapshot(conversationId: String, after: Long): JSONObject = conversation(conversationId).let { c ->
        json("through_sequence" to c.events.size, "payload" to json("conversationId" to c.id, "title" to c.title,
            "events" to c.events.drop(after.toInt()), "rows" to c.rows.values.toList()))
    }

    fun call(command: String, args: JSONObject): Any? {
        resumeWaiting()
        val request = args.optJSONObject("request") ?: args
        val ok = json("ok" to true)
        return when (command) {
            "conversation_list_recent" -> {
                val since = System.currentTimeMillis() - args.optDouble("sinceDays", 3.0).times(86_400_000).toLong()
                val projectId = args.str("projectId")
                conversations.values.filter { c ->
                    c.status != "archived" && java.time.Instant.parse(c.updatedAt).toEpochMilli() >= since &&
                        (projectId == null || c.workspace.projectId == projectId)
                }.sortedByDescending { it.updatedAt }.take(args.optInt("limit", 100)).map { it.summary() }
            }
            "conversation_catalog" -> json(
                "projects" to projects.map { json("id" to it.id, "name" to it.name, "path" to it.dir.path) },
                "workspaces" to workspaces.map { json("id" to it.id, "projectId" to it.projectId, "name" to it.name, "branch" to it.branch) },
                "agents" to AGENTS.map { (id, name) -> json("id" to id, "displayName" to name, "ready" to true, "lifecycle" to "ready",
                    "currentMode" to MODES[0], "sessionModes" to modes(), "configOptions" to listOf(modelOption(MODELS[0]), effortOption(EFFORTS[1]))) },
            )
            "agent_management_bar" -> AGENTS.mapIndexed { i, (id, _) -> json("agent_id" to id, "position" to i, "enabled" to true, "lifecycle" to "ready") }
            "conversation_slash_commands" -> json("commands" to skills().map { json("name" to it.optString("name"), "sourceKind" to "skill",
                "sourceId" to it.optString("name"), "description" to it.optString("description")) } +
                json("name" to "compact", "sourceKind" to "native", "value" to "/compact", "description" to "Summarise the earlier turns"))
            "conversation_workspace_entries" -> workspace(args.str("workspaceId")).let { ws ->
                json("entries" to ws.dir.walkTopDown().onEnter { it.name != ".git" }.filter { it != ws.dir }.map { entry(ws, it) }.toList())
            }
            "conversation_workspace_tree" -> workspace(args.str("workspaceId")).let { ws ->
                val dir = resolve(ws, args.optString("path"))
                if (!dir.isDirectory) throw HttpError(404, "no folder ${args.optString("path")}")
                json("path" to args.optString("path"), "entries" to dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name })).map { entry(ws, it) },
                    "truncated" to false)
            }
            "conversation_workspace_file" -> workspace(args.str("workspaceId")).let { ws ->
                val file = resolve(ws, args.optString("path"))
                if (!file.isFile) throw HttpError(404, "no file ${args.optString("path")}")
                val bytes = file.readBytes()
                json("path" to args.optString("path"), "size" to bytes.size, "binary" to isBinary(bytes), "truncated" to (bytes.size > MAX_FILE),
                    "content" to if (isBinary(bytes)) null else String(bytes.copyOf(minOf(bytes.size, MAX_FILE))))
            }
            "conversation_workspace_diff" -> json("files" to diff(args.str("workspaceId")?.let(::workspace) ?: conv(args).workspace))
            "conversation_archive" -> ok.also { conv(args).status = "archived" }
            "conversation_set_pinned", "set_session_pinned" -> ok.also { conv(args).pinnedAt = if (args.optBoolean("pinned")) isoNow() else null }
            "conversation_delete", "delete_session" -> ok.also { conversations.remove(conv(args).id) }
            "conversation_rename", "rename_session" -> ok.also { conv(args).title = args.str("title") ?: args.str("name") }
            "conversation_set_status", "update_session_status" -> ok.also {
                val status = args.optString("status")
                if (status !in STATUSES) throw HttpError(400, "unknown status $status")
                conv(args).status = status
            }
            "mark_session_viewed" -> ok.also { conv(args) }
            "artifact_list" -> json("artifacts" to conv(args).artifacts.take(args.optInt("limit", 20)).map { json("relativePath" to it) })
            "conversation_set_session_mode" -> ok.also {
                val c = conv(args)
                c.modeId = args.optString("modeId").takeIf { it in MODES } ?: throw HttpError(400, "unknown mode ${args.optString("modeId")}")
                c.emit("session_mode_updated", json("current_mode_id" to c.modeId, "modes" to modes()))
            }
            "conversation_set_session_config_option" -> ok.also {
                val c = conv(args)
                when {
                    args.optString("key") == "model" && args.optString("value") in MODELS -> c.model = args.optString("value")
                    args.optString("key") == "reasoning_effort" && args.optString("value") in EFFORTS -> c.effort = args.optString("value")
                    else -> throw HttpError(400, "unknown option ${args.optString("key")}=${args.optString("value")}")
                }
                c.emit("session_config_options_updated", json("options" to options(c)))
            }
            "conversation_ensure_session_controls" -> conv(args).let { c ->
                json("current_mode" to c.modeId, "modes" to modes(), "config_options" to options(c))
            }
            "conversation_workspace_create" -> {
                val project = projects.firstOrNull { it.id == args.str("projectId") } ?: throw HttpError(404, "project ${args.str("projectId")} not found")
                val id = newId("ws_")
                val dir = File(host.home, "worktrees/$id").also { project.dir.copyRecursively(it) }
                val ws = Workspace(id, project.id, args.optString("name").ifBlank { id }, args.str("branch"), dir).also { workspaces += it }
                json("id" to ws.id, "projectId" to ws.projectId, "name" to ws.name, "branch" to ws.branch)
            }
            "conversation_create" -> newConversation(workspace(args.str("workspaceId")), args.optString("agentId"), args.str("title")).let { c ->
                args.str("initialPrompt")?.let { submit(c, it) }
                c.summary()
            }
            "conversation_input_submit" -> ok.also { submit(conv(request), request.optJSONObject("payload")?.optString("text").orEmpty()) }
            "conversation_steer" -> ok.also {
                val c = conv(request)
                val turn = c.turn ?: throw HttpError(409, "no turn is running")
                if (request.optString("expectedTurnId") != turn.id) throw HttpError(409, "turn ${request.optString("expectedTurnId")} is not the running turn")
                turn.steers += request.optString("text")
                c.emit("conversation_steering", json("turn_id" to turn.id, "text" to request.optString("text"), "expected_turn_id" to turn.id))
            }
            "conversation_detail" -> conv(args).let { c ->
                json("id" to c.id, "title" to c.title, "status" to c.status, "inFlightTurnId" to c.turn?.id, "active_binding" to
                    json("agent_id" to c.agentId, "capabilities" to json("steering" to true, "delivery_channel" to "steer")))
            }
            "conversation_rate_limit_update_auto_resume" -> ok.also {
                val c = waiting(request)
                c.autoResume = request.optBoolean("autoResume")
                c.continuationPrompt = request.str("continuationPrompt")
            }
            "conversation_rate_limit_cancel_wait" -> ok.also { waiting(request).waitingPrompt = null }
            "conversation_input_cancel" -> ok.also {
                val c = conv(request)
                val queued = c.queue.firstOrNull { it.id == request.optString("inputId") } ?: throw HttpError(404, "no queued input ${request.optString("inputId")}")
                if (request.optLong("expectedRevision") != queued.revision) throw HttpError(409, "input changed (revision ${queued.revision})")
                c.queue -= queued
                c.emit("conversation_input", json("event" to json("input_id" to queued.id, "kind" to "cancelled", "revision" to ++queued.revision)))
            }
            "conversation_cancel_turn" -> ok.also { cancelTurn(conv(request)) }
            "conversation_respond_permission" -> ok.also { respondPermission(conv(request), request.optString("permissionId"), request.optJSONObject("response") ?: JSONObject()) }
            "conversation_respond_question" -> ok.also { respondQuestion(conv(request), request.optString("questionId"), request.optJSONObject("response") ?: JSONObject()) }
            "conversation_timeline_page" -> conv(args).let { c ->
                val start = args.str("cursor")?.toIntOrNull() ?: 0
                val limit = args.optInt("limit", 200)
                json("rows" to c.rows.values.drop(start).take(limit), "next_cursor" to (start + limit).takeIf { it < c.rows.size }?.toString())
            }
            "collaboration_call" -> collaboration.call(args.optString("operation"), args.optJSONObject("input") ?: JSONObject())
            "scan_local_skills" -> json("skills" to skills())
            "mcp_scan_local" -> json("servers" to File(host.home, "mcp.json").takeIf { it.isFile }?.let { file ->
                val servers = JSONObject(file.readText()).optJSONObject("mcpServers") ?: JSONObject()
                servers.keys().asSequence().map { name ->
                    val server = servers.getJSONObject(name)
                    json("name" to name, "command" to (server.str("url") ?: (listOf(server.optString("command")) + server.optJSONArray("args").strings()).joinToString(" ")),
                        "transport" to if (server.has("url")) "http" else "stdio", "enabled" to !server.optBoolean("disabled"))
                }.toList()
            }.orEmpty())
            "plugin_control_catalog" -> json("plugins" to File(host.home, "plugins").listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }.map {
                json("name" to it.name, "id" to it.name, "enabled" to !File(it, "disabled").exists())
            })
            "get_session_summaries" -> json("sessions" to conversations.values.filter { it.workspace.id == args.optString("workspaceId") }.map { c ->
                json("id" to c.id, "workspaceId" to c.workspace.id, "name" to c.title, "status" to c.status, "agentId" to c.agentId,
                    "workspaceName" to c.workspace.name, "workspaceBranch" to c.workspace.branch, "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
                    "firstPrompt" to c.firstPrompt, "isRunning" to (c.turn != null), "pinnedAt" to c.pinnedAt, "model" to c.model)
            })
            "conversation_fork" -> conv(args).let { source ->
                val c = newConversation(source.workspace, source.agentId, "${source.title ?: "Conversation"} (fork)")
                source.rows.forEach { (id, row) -> c.row(id, row.getJSONObject("row")) }
                c.history += source.history
                json("conversationId" to c.id)
            }
            "get_project_usage_statistics" -> usageStatistics(args)
            "agent_plan_usage" -> planUsage(args.optString("agentId"))
            "provider_instances_list" -> json("items" to AGENTS.map { (id, name) -> json("instanceId" to "$id:default", "agentId" to id, "displayName" to name, "isDefault" to true) })
            "conversation_preview_engine_handoff" -> handoffPreview(conv(args), args)
            "conversation_confirm_engine_handoff" -> ok.also {
                val c = conv(args)
                val preview = handoffPreview(c, args)
                c.row("handoff-${c.revision + 1}", json("kind" to "session_notice", "notice" to json(
                    "announcement_id" to "host-note:agent-handoff:${c.revision + 1}",
                    "message" to json("fromAgent" to c.agentId, "toAgent" to preview.optString("targetEngine"), "handoffKind" to "switch",
                        "fromModel" to c.model, "handoffTokens" to preview.optLong("totalTokens")).toString())))
                c.agentId = preview.optString("targetEngine")
                c.emit("agent_binding_started", json("agent_id" to c.agentId, "workspace_id" to c.workspace.id))
            }
            "conversation_side_chat_send" -> conv(args).let { c ->
                if (args.optString("sideChatId") in c.abortedSideChats) throw HttpError(409, "side chat ${args.optString("sideChatId")} was aborted")
                val last = c.history.lastOrNull { it.first == "assistant" }?.second
                json("content" to "About \"${c.title ?: c.id}\" (${args.optJSONArray("contextTurns")?.length() ?: 0} turns of context" +
                    (last?.let { ", last reply: $it" } ?: "") + "): " + reply(c, args.optString("prompt")), "toolCalls" to JSONArray())
            }
            "conversation_side_chat_abort" -> ok.also { conv(args).abortedSideChats += args.optString("sideChatId") }
            else -> throw HttpError(404, "command '$command' is not registered")
        }
    }

    // ---- the agent ----

    fun submit(c: Conversation, text: String, replySpace: String? = null) {
        if (c.turn == null) return startTurn(c, text, replySpace)
        val queued = Queued(newId("in_"), text, replySpace, c.queue.size + 1L).also { c.queue += it }
        c.emit("conversation_input", json("event" to json("input_id" to queued.id, "kind" to "queued",
            "payload" to json("text" to text), "revision" to queued.revision, "sort_key" to queued.sortKey)))
    }

    private fun startTurn(c: Conversation, text: String, replySpace: String?) {
        val turn = Turn("turn-${++c.turnCount}", text, replySpace)
        c.turn = turn
        c.status = "inprogress"
        c.history += "user" to text
        c.turnRow(turn.id, "user", "done", listOf(json("type" to "text", "text" to text)))
        c.emit("user_turn_created", json("turn_id" to turn.id, "text" to text, "blocks" to listOf(json("type" to "text", "text" to text))))
        c.emit("user_turn_started", json("turn_id" to turn.id))
        if (c.firstPrompt == null) {
            c.firstPrompt = text
            if (c.title == null) c.title = text.lineSequence().first().take(40).also { c.emit("agent_session_info_updated", json("title" to it)) }
        }
        val window = windowUsage(c.agentId)
        if (window.sumOf { it.input + it.output } >= planTokenLimit) {
            c.waitingPrompt = text
            val error = json("kind" to "rate_limited", "message" to "${c.agentId} used its ${planTokenLimit}-token window",
                "raw" to json("resets_at" to window.minOf { it.at } + WINDOW_MS))
            c.row("${turn.id}:error", json("kind" to "turn_error", "error" to error))
            c.emit("turn_failed", json("turn_id" to turn.id, "error" to error))
            return endTurn(c)
        }
        val command = Regex("(?i)\\brun\\s+`([^`]+)`").find(text)?.groupValues?.get(1)
        when {
            c.modeId == "plan" -> plan(c, text)
            command != null && c.alwaysAllow -> run(c, turn, newId("tool_"), command)
            command != null -> block(c, turn, Pending(newId("perm_"), "permission", command, "Allow running `$command`?", emptyList()))
            text.trim().endsWith("?") -> block(c, turn, Pending(newId("q_"), "question", null, text.trim(),
                Regex("(\\S+)\\s+or\\s+(\\S+?)\\s*\\?$").find(text.trim())?.groupValues?.drop(1).orEmpty()))
            else -> finish(c, reply(c, text))
        }
    }

    private fun reply(c: Conversation, text: String): String = when (text.trim()) {
        "/compact" -> "Compacted ${c.history.count { it.first == "user" } - 1} earlier turns."
        else -> text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.let { words ->
            "You wrote ${words.size} words (${text.trim().length} characters): \"${text.trim()}\""
        }
    }

    private fun block(c: Conversation, turn: Turn, pending: Pending) {
        turn.pending = pending
        if (pending.kind == "permission") {
            turn.blocks += json("type" to "tool_use", "id" to pending.id, "name" to "shell", "kind" to "execute", "status" to "pending",
                "input" to json("command" to pending.command))
            c.emit("tool_call_upsert", json("turn_id" to turn.id, "tool_call_id" to pending.id, "title" to pending.command, "kind" to "execute",
                "status" to "pending", "raw_input" to json("command" to pending.command)))
            c.emit("permission_requested", json("turn_id" to turn.id, "permission_id" to pending.id, "tool_name" to "shell", "title" to "Run a command",
                "tool_call" to json("fields" to json("rawInput" to json("command" to pending.command))),
                "options" to listOf("allow_once" to "Allow once", "allow_always" to "Always allow", "reject_once" to "Reject")
                    .map { (id, label) -> json("option_id" to id, "label" to label, "kind" to id) }))
        } else {
            c.emit("question_requested", json("turn_id" to turn.id, "question_id" to pending.id, "prompt" to pending.prompt, "options" to pending.options))
        }
        c.turnRow(turn.id, "assistant", "streaming", turn.blocks)
        c.emit("turn_blocked", json("turn_id" to turn.id, "reason" to json("kind" to pending.kind, "message" to pending.prompt,
            (if (pending.kind == "permission") "permission_id" else "question_id") to pending.id)))
        turn.replySpace?.let { space -> collaboration.agentReply(c, space, "<card id=\"${c.id}/${pending.id}\" kind=\"${if (pending.kind == "permission") "approval" else "ask"}\">" +
            "<body>${pending.prompt}</body></card>", asking = true) }
    }

    private fun pending(c: Conversation, id: String, kind: String): Pair<Turn, Pending> {
        val turn = c.turn
        val pending = turn?.pending?.takeIf { it.id == id && it.kind == kind } ?: throw HttpError(404, "no pending $kind $id")
        turn.pending = null
        return turn to pending
    }

    fun respondPermission(c: Conversation, permissionId: String, response: JSONObject) {
        val (turn, pending) = pending(c, permissionId, "permission")
        c.emit("permission_responded", json("turn_id" to turn.id, "permission_id" to permissionId))
        val option = if (response.optString("kind") == "selected") response.optString("option_id") else ""
        if (option.startsWith("allow")) {
            if (option == "allow_always" || response.optBoolean("persist")) c.alwaysAllow = true
            return run(c, turn, pending.id, pending.command!!)
        }
        turn.blocks.replaceAll { if (it.optString("id") == pending.id) JSONObject(it.toString()).put("status", "failed") else it }
        c.emit("tool_call_upsert", json("turn_id" to turn.id, "tool_call_id" to pending.id, "status" to "failed", "output" to "not allowed"))
        finish(c, "I did not run `${pending.command}`: permission was not given.")
    }

    fun respondQuestion(c: Conversation, questionId: String, response: JSONObject) {
        val (turn, _) = pending(c, questionId, "question")
        c.emit("question_responded", json("turn_id" to turn.id, "question_id" to questionId))
        val content = response.optJSONObject("content")
        val answer = content?.str("text") ?: content?.keys()?.asSequence()?.filter { it != "option_id" }
            ?.flatMap { key -> content.optJSONArray(key)?.strings() ?: listOf(content.optString(key)) }?.joinToString(", ")
        finish(c, if (response.optString("action") != "accept" || answer == null) "You declined to answer." else "You answered: $answer")
    }

    /** In plan mode the agent only plans: one pending step per ";"-separated part of the prompt, nothing runs. */
    private fun plan(c: Conversation, text: String) {
        val steps = text.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        c.emit("plan_updated", json("turn_id" to c.turn!!.id, "entries" to steps.map { json("content" to it, "status" to "pending") }))
        finish(c, "Planned ${steps.size} steps.")
    }

    /** The agent process stopped (the desktop restarted): each running turn ends as interrupted. */
    fun interruptTurns() = conversations.values.filter { it.turn != null }.forEach { c ->
        val turn = c.turn!!
        c.turnRow(turn.id, "assistant", "interrupted", turn.blocks)
        c.emit("turn_interrupted", json("turn_id" to turn.id))
        c.queue.clear()
        endTurn(c)
    }

    fun cancelTurn(c: Conversation) {
        val turn = c.turn ?: throw HttpError(409, "no turn is running")
        c.turnRow(turn.id, "assistant", "cancelled", turn.blocks)
        c.emit("turn_cancelled", json("turn_id" to turn.id))
        endTurn(c)
    }

    /** Runs [command] in the workspace folder and reports its output and the files it changed. */
    private fun run(c: Conversation, turn: Turn, toolId: String, command: String) {
        val before = readFiles(c.workspace.dir)
        val process = ProcessBuilder("sh", "-c", command).directory(c.workspace.dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().take(MAX_FILE)
        val exit = if (process.waitFor(60, TimeUnit.SECONDS)) process.exitValue() else -1.also { process.destroyForcibly() }
        val status = if (exit == 0) "completed" else "failed"
        turn.blocks.removeAll { it.optString("id") == toolId }
        turn.blocks += json("type" to "tool_use", "id" to toolId, "name" to "shell", "kind" to "execute", "status" to status, "input" to json("command" to command))
        turn.blocks += json("type" to "tool_result", "tool_use_id" to toolId, "is_error" to (exit != 0), "output" to output)
        c.emit("tool_call_upsert", json("turn_id" to turn.id, "tool_call_id" to toolId, "title" to command, "kind" to "execute",
            "status" to status, "raw_input" to json("command" to command), "output" to output))
        val after = readFiles(c.workspace.dir)
        val changed = (before.keys + after.keys).filter { !(before[it] ?: ByteArray(0)).contentEquals(after[it]) || (it in before) != (it in after) }
        changed.forEach { path ->
            c.artifacts += path
            c.emit("artifact_revision_recorded", json("artifact" to json("artifact_id" to "${c.id}:$path", "relative_path" to path)))
        }
        if (changed.isNotEmpty()) c.emit("file_change_summary_updated", json("summary" to json("files" to diff(c.workspace).filter { it.optString("path") in changed }.map { file ->
            val lines = file.optString("diff").lines().drop(2)
            file.put("additions", lines.count { it.startsWith("+") }).put("deletions", lines.count { it.startsWith("-") })
        })))
        finish(c, "Ran `$command` (exit code $exit).${output.lineSequence().firstOrNull { it.isNotBlank() }?.let { " First line of output: $it" } ?: ""}")
    }

    private fun finish(c: Conversation, text: String) {
        val turn = c.turn!!
        val reply = text + if (turn.steers.isEmpty()) "" else "\n\nSteering applied: " + turn.steers.joinToString("; ")
        listOf(reply.take(reply.length / 2), reply.drop(reply.length / 2)).forEach {
            c.emit("assistant_text_delta", json("turn_id" to turn.id, "message_id" to "${turn.id}:reply", "text" to it))
        }
        turn.blocks += json("type" to "text", "text" to reply)
        c.turnRow(turn.id, "assistant", "done", turn.blocks)
        c.usage += Usage(System.currentTimeMillis(), c.agentId, c.model, tokens(turn.prompt + turn.steers.joinToString("")), tokens(reply))
        c.emit("usage_updated", json("usage" to json("used" to c.usage.sumOf { it.input + it.output }, "size" to CONTEXT_WINDOW)))
        c.history += "assistant" to reply
        c.emit("turn_completed", json("turn_id" to turn.id))
        turn.replySpace?.let { collaboration.agentReply(c, it, reply) }
        endTurn(c)
    }

    /** Ends the running turn and starts the next queued input, if any. */
    private fun endTurn(c: Conversation) {
        c.turn = null
        c.status = "inreview"
        val next = c.queue.removeFirstOrNull() ?: return
        c.emit("conversation_input", json("event" to json("input_id" to next.id, "kind" to "dispatched", "revision" to ++next.revision)))
        startTurn(c, next.text, next.replySpace)
    }

    private fun waiting(request: JSONObject) = conv(request).takeIf { it.waitingPrompt != null } ?: throw HttpError(409, "no rate-limit wait")

    /** Conversations waiting out a rate limit with auto-resume on start again once their window allows. */
    private fun resumeWaiting() = conversations.values.filter { c ->
        c.waitingPrompt != null && c.autoResume && c.turn == null && windowUsage(c.agentId).sumOf { it.input + it.output } < planTokenLimit
    }.forEach { c ->
        val prompt = c.continuationPrompt ?: c.waitingPrompt!!
        c.waitingPrompt = null
        startTurn(c, prompt, null)
    }

    fun windowUsage(agentId: String) = conversations.values.flatMap { it.usage }
        .filter { it.agentId == agentId && it.at > System.currentTimeMillis() - WINDOW_MS }

    private fun handoffPreview(c: Conversation, args: JSONObject): JSONObject {
        val target = args.optString("targetEngine")
        if (AGENTS.none { it.first == target } || target == c.agentId) throw HttpError(400, "cannot hand off from ${c.agentId} to $target")
        args.str("targetProviderInstanceId")?.let { if (it != "$target:default") throw HttpError(400, "unknown provider instance $it") }
        val budget = args.optLong("tokenBudget", 8_000)
        var total = 0L
        val packed = c.history.withIndex().reversed().takeWhile { (_, m) -> (total + tokens(m.second) <= budget).also { if (it) total += tokens(m.second) } }.reversed()
        return json("sourceEngine" to c.agentId, "targetEngine" to target, "tokenBudget" to budget, "totalTokens" to total,
            "packedMessages" to packed.map { (i, m) -> json("id" to "msg-$i", "role" to m.first, "text" to m.second) },
            "omittedIds" to (0 until c.history.size - packed.size).map { "msg-$it" },
            "handoffPromptText" to "Continue \"${c.title ?: c.id}\", handed over from ${c.agentId}:\n" + packed.joinToString("\n") { (_, m) -> "${m.first}: ${m.second}" })
    }

    // ---- workspace files ----

    private fun resolve(ws: Workspace, path: String): File {
        val file = File(ws.dir, path).canonicalFile
        if (!file.path.startsWith(ws.dir.canonicalPath)) throw HttpError(400, "$path is outside the workspace")
        return file
    }

    private fun entry(ws: Workspace, file: File) = json("name" to file.name, "path" to file.relativeTo(ws.dir).invariantSeparatorsPath, "directory" to file.isDirectory)

    /** The workspace's changes since it was made, as unified diffs. */
    fun diff(ws: Workspace): List<JSONObject> {
        val now = readFiles(ws.dir)
        return (ws.baseline.keys + now.keys).toSortedSet().mapNotNull { path ->
            val old = ws.baseline[path]
            val new = now[path]
            if (old != null && new != null && old.contentEquals(new)) return@mapNotNull null
            val binary = listOfNotNull(old, new).any(::isBinary)
            json("path" to path, "status" to when { old == null -> "added"; new == null -> "deleted"; else -> "modified" }, "is_binary" to binary,
                "truncated" to false, "diff" to if (binary) "" else unifiedDiff(path, lines(old), lines(new)))
        }
    }

    private fun lines(bytes: ByteArray?) = bytes?.let { String(it).lines().let { l -> if (l.last().isEmpty()) l.dropLast(1) else l } }.orEmpty()

    private fun unifiedDiff(path: String, old: List<String>, new: List<String>): String {
        val common = Array(old.size + 1) { IntArray(new.size + 1) }
        for (i in old.indices.reversed()) for (j in new.indices.reversed()) {
            common[i][j] = if (old[i] == new[j]) common[i + 1][j + 1] + 1 else maxOf(common[i + 1][j], common[i][j + 1])
        }
        val out = mutableListOf("--- a/$path", "+++ b/$path", "@@ -${if (old.isEmpty()) 0 else 1},${old.size} +${if (new.isEmpty()) 0 else 1},${new.size} @@")
        var i = 0
        var j = 0
        while (i < old.size || j < new.size) when {
            i < old.size && j < new.size && old[i] == new[j] -> out += " " + old[i++].also { j++ }
            j < new.size && (i == old.size || common[i][j + 1] >= common[i + 1][j]) -> out += "+" + new[j++]
            else -> out += "-" + old[i++]
        }
        return out.joinToString("\n")
    }

    private fun skills() = File(host.home, "skills").listFiles().orEmpty().filter { File(it, "SKILL.md").isFile }.sortedBy { it.name }.map {
        json("name" to it.name, "id" to it.path, "scope" to "user",
            "description" to File(it, "SKILL.md").readLines().firstOrNull { line -> line.isNotBlank() }?.trimStart('#', ' ').orEmpty())
    }

    private fun modes() = MODES.map { json("id" to it, "name" to it.replaceFirstChar(Char::uppercase)) }

    private fun modelOption(current: String) = json("key" to "model", "label" to "Model", "category" to "model", "value" to current,
        "choices" to MODELS.map { json("value" to it, "label" to it) })

    private fun effortOption(current: String) = json("key" to "reasoning_effort", "label" to "Effort", "category" to "thought_level", "value" to current,
        "choices" to EFFORTS.map { json("value" to it, "label" to it) })

    private fun options(c: Conversation) = listOf(modelOption(c.model), effortOption(c.effort))

    companion object {
        /** The plain agents, and one under an id the app knows for forks and plan usage (same rules). */
        val AGENTS = listOf("plain" to "Plain agent", "plain_b" to "Plain agent B", "codex" to "Codex")
        /** `auto`, the new-chat landing's first mode, acts as `default`. */
        val MODES = listOf("default", "plan", "auto")
        val MODELS = listOf("plain-small", "plain-large")
        val EFFORTS = listOf("low", "medium", "high")
        val STATUSES = setOf("todo", "inprogress", "inreview", "done", "archived")
        const val WINDOW_MS = 5 * 3_600_000L
        const val CONTEXT_WINDOW = 200_000
        const val MAX_FILE = 256 * 1024

        fun tokens(text: String) = (text.length + 3) / 4L

        fun isBinary(bytes: ByteArray) = bytes.take(8000).any { it == 0.toByte() }

        fun readFiles(dir: File): Map<String, ByteArray> = dir.walkTopDown().onEnter { it.name != ".git" }.filter { it.isFile }
            .associate { it.relativeTo(dir).invariantSeparatorsPath to it.readBytes() }
    }
}
