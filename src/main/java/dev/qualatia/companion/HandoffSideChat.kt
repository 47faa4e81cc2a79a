/*
 * Turns raw host replies into provider-instance, handoff-preview and side-chat reply models, and
 * builds the argument maps for the matching host calls. Each HostApi extension sends a named call
 * through call and hands the JsonValue result to a parse function. The preview and send paths
 * throw HostApiException with status 500 when that parser returns null. The instance and preview
 * parsers accept camelCase or snake_case keys and fill gaps with blanks, zeros or fallbacks
 * instead of failing. buildSideChatContext condenses the main timeline into the numbered
 * SideChatContextTurn list that sideChatSend takes.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue

/** Accepts a bare array or an object with `items` / `instances`; skips entries without both ids. */
fun parseProviderInstances(data: JsonValue): List<ProviderInstanceItem> {
    // A bare array is taken first, then `items`, then `instances`; any other shape, or an object
    // with neither key holding an array, yields an empty list.
    val array = data.asArray()?.value ?: data.asObject()?.arrOrNull("items")
    ?: data.asObject()?.arrOrNull("instances") ?: return emptyList()
    return array.mapNotNull { el ->
        val obj = el.asObject() ?: return@mapNotNull null
        val instanceId = obj.textAny("instanceId", "instance_id")
        val agentId = obj.textAny("agentId", "agent_id")
        // Entries with a blank instance or agent id are dropped without failing the rest of the
        // list.
        if (instanceId.isBlank() || agentId.isBlank()) return@mapNotNull null
        // displayName falls back to instanceId when blank; isDefault reads the camelCase key
        // before the snake_case one and defaults to false.
        ProviderInstanceItem(
            instanceId = instanceId,
            agentId = agentId,
            displayName = obj.textAny("displayName", "display_name").ifBlank { instanceId },
            isDefault = obj.boolOrNull("isDefault") ?: obj.boolOrNull("is_default") ?: false,
        )
    }
}

/** Reads both camelCase and snake_case keys; message lists are reduced to their counts. */
fun parseEngineHandoffPreview(data: JsonValue): EngineHandoffPreview? {
    // Only a non-object reply gives null; every missing field becomes a blank string or zero, so
    // even a sparse reply still yields a preview.
    val obj = data.asObject() ?: return null
    val source = obj.textAny("sourceEngine", "source_engine")
    val target = obj.textAny("targetEngine", "target_engine")
    // A missing list counts as zero; the list entries themselves are not kept.
    val packed = (obj.arrOrNull("packedMessages") ?: obj.arrOrNull("packed_messages") ?: emptyList()).size
    val omitted = (obj.arrOrNull("omittedIds") ?: obj.arrOrNull("omitted_ids") ?: emptyList()).size
    val total = (obj.longOrNull("totalTokens") ?: obj.longOrNull("total_tokens") ?: 0L)
    val budget = (obj.longOrNull("tokenBudget") ?: obj.longOrNull("token_budget") ?: 0L)
    return EngineHandoffPreview(
        sourceEngine = source,
        targetEngine = target,
        packedCount = packed,
        omittedCount = omitted,
        totalTokens = total.toInt(),
        tokenBudget = budget.toInt(),
        promptText = obj.textAny("handoffPromptText", "handoff_prompt_text"),
    )
}

/** Agent ids are compared case-insensitively, treating `-` and `_` as equal. */
fun instancesForAgent(
    all: List<ProviderInstanceItem>,
    agentId: String,
): List<ProviderInstanceItem> {
    // For example `My-Agent` and `my_agent` both become `my_agent`, so they match.
    fun norm(id: String): String = id.lowercase().replace('-', '_')

    return all.filter { norm(it.agentId) == norm(agentId) }
}

/** Uses `content` directly, or else the content of the last `done` event. */
fun parseSideChatReply(data: JsonValue): SideChatReply? {
    // Non-object entries give null and are dropped by mapNotNull; a blank name becomes `tool`.
    fun tool(el: JsonValue): SideChatToolCall? {
        val obj = el.asObject() ?: return null
        return SideChatToolCall(
            id = obj.textAny("id"),
            name = obj.textAny("name").ifBlank { "tool" },
            status = obj.textAny("status"),
            summary = obj.textAny("summary"),
        )
    }

    val obj = data.asObject() ?: return null
    // Tool calls are read only from the camelCase key.
    val toolCalls = (obj.arrOrNull("toolCalls") ?: emptyList()).mapNotNull(::tool)
    var content = obj.textOrNull("content")
    if (content == null) {
        val events = obj.arrOrNull("events") ?: emptyList()
        // Walking backwards makes the latest `done` event win; a `done` event without content is
        // skipped and an earlier one is tried.
        for (el in events.asReversed()) {
            val event = el.asObject() ?: continue
            if (event.textOrNull("type") != "done") continue
            content = event.textOrNull("content")
            if (content != null) break
        }
        // With neither a content field nor a usable done event the reply is unrecognised, and
        // sideChatSend turns this null into an exception.
        if (content == null) return null
    }
    return SideChatReply(content = content, toolCalls = toolCalls)
}

/**
 * Pairs each user message with the following assistant replies, keeps the last [maxTurns]
 * turns and clips each side to [maxChars] characters.
 */
fun buildSideChatContext(
    items: List<TimelineItem>,
    maxTurns: Int = 6,
    maxChars: Int = 600,
): List<SideChatContextTurn> {
    fun clip(value: String): String {
        val trimmed = value.trim()
        // With maxChars 600, a 700-character text keeps its first 600 characters plus an ellipsis,
        // 601 in all.
        return if (trimmed.length > maxChars) trimmed.take(maxChars) + "…" else trimmed
    }

    val turns = mutableListOf<SideChatContextTurn>()
    var user: String? = null
    var assistant = StringBuilder()

    // Closes the open turn: it is recorded only if a user message started it, and the buffers are
    // reset either way; turnNumber here is provisional and rewritten at the end.
    fun flush() {
        val text = user
        if (text != null) {
            turns.add(
                SideChatContextTurn(
                    turnNumber = turns.size + 1,
                    userText = clip(text),
                    assistantText = clip(assistant.toString()),
                ),
            )
        }
        user = null
        assistant = StringBuilder()
    }

    for (item in items) {
        when (item.role) {
            TimelineItem.Role.User -> {
                // A new user message closes the previous turn first, so each turn holds one user
                // message and the replies after it.
                flush()
                user = item.text
            }
            TimelineItem.Role.Assistant -> {
                // Replies before the first user message, and blank replies, are ignored; several
                // replies in one turn are joined with a blank line.
                if (user != null && item.text.isNotBlank()) {
                    if (assistant.isNotEmpty()) assistant.append("\n\n")
                    assistant.append(item.text.trim())
                }
            }
            // Dividers neither close nor start a turn.
            TimelineItem.Role.Divider -> Unit
        }
    }
    // Emits the trailing turn, which no later user message would flush.
    flush()

    // Numbering restarts from 1 after trimming: with 8 turns and maxTurns 6, turns 3 to 8 are sent
    // as 1 to 6.
    return turns.takeLast(maxTurns).mapIndexed { index, turn ->
        turn.copy(turnNumber = index + 1)
    }
}

/**
 * The list call takes no arguments; an unrecognised reply yields an empty list rather than an
 * error.
 */
fun HostApi.providerInstances(origin: HostOrigin, token: String): List<ProviderInstanceItem> =
    parseProviderInstances(call(origin, token, "provider_instances_list", emptyMap()))

/**
 * A non-object reply is raised as HostApiException with status 500.
 */
fun HostApi.previewEngineHandoff(
    origin: HostOrigin,
    token: String,
    conversationId: String,
    targetEngine: String,
    targetProviderInstanceId: String?,
    tokenBudget: Int? = null,
): EngineHandoffPreview =
    parseEngineHandoffPreview(
        call(
            origin, token, "conversation_preview_engine_handoff",
            handoffArgs(conversationId, targetEngine, targetProviderInstanceId, tokenBudget),
        ),
    ) ?: throw HostApiException(500, "Host 返回了无法识别的交接预览")

fun HostApi.confirmEngineHandoff(
    origin: HostOrigin,
    token: String,
    conversationId: String,
    targetEngine: String,
    targetProviderInstanceId: String?,
) {
    // The reply is not read, and confirming never sends a token budget.
    call(
        origin, token, "conversation_confirm_engine_handoff",
        handoffArgs(conversationId, targetEngine, targetProviderInstanceId, null),
    )
}

/** Optional values are only sent when set; numbers are sent as doubles. */
fun handoffArgs(
    conversationId: String,
    targetEngine: String,
    targetProviderInstanceId: String?,
    tokenBudget: Int?,
): Map<String, Any> {
    // The linked map keeps the arguments in insertion order.
    val args = linkedMapOf<String, Any>("conversationId" to conversationId, "targetEngine" to targetEngine)
    if (!targetProviderInstanceId.isNullOrBlank()) args["targetProviderInstanceId"] = targetProviderInstanceId
    // A zero or negative budget is treated as unset.
    if (tokenBudget != null && tokenBudget > 0) args["tokenBudget"] = tokenBudget.toDouble()
    return args
}

/**
 * Throws HostApiException with status 500 when the reply has no content and no usable done event.
 */
fun HostApi.sideChatSend(
    origin: HostOrigin,
    token: String,
    conversationId: String,
    sideChatId: String,
    prompt: String,
    contextTurns: List<SideChatContextTurn>,
    history: List<SideChatMessage>,
): SideChatReply =
    parseSideChatReply(
        call(
            origin, token, "conversation_side_chat_send",
            sideChatArgs(conversationId, sideChatId, prompt, contextTurns, history),
        ),
    ) ?: throw HostApiException(500, "Host 返回了无法识别的旁路对话结果")

fun HostApi.sideChatAbort(
    origin: HostOrigin,
    token: String,
    conversationId: String,
    sideChatId: String,
) {
    // The reply is ignored.
    call(
        origin, token, "conversation_side_chat_abort",
        mapOf("conversationId" to conversationId, "sideChatId" to sideChatId),
    )
}

/** Error messages are left out of the history sent to the host. */
fun sideChatArgs(
    conversationId: String,
    sideChatId: String,
    prompt: String,
    contextTurns: List<SideChatContextTurn>,
    history: List<SideChatMessage>,
): Map<String, Any> = mapOf(
    "conversationId" to conversationId,
    "sideChatId" to sideChatId,
    "prompt" to prompt,
    "contextTurns" to contextTurns.map { turn ->
        mapOf(
            "turnNumber" to turn.turnNumber.toDouble(),
            "userText" to turn.userText,
            "assistantText" to turn.assistantText,
        )
    },
    "history" to history.filterNot { it.isError }.map { msg ->
        mapOf("role" to msg.role, "content" to msg.content)
    },
)
