/*
 * Turns host RPC responses into client models for the session board, usage statistics, plan usage
 * and collaboration spaces, and supplies pure helpers for message lists, embedded markup and
 * @-mentions. Every reader accepts camelCase or snake_case keys through the *Any helpers, treats
 * blank text as absent, and falls back to defaults when a field is missing. Session mutations
 * first try a session RPC and, if it throws, fall back to a conversation-level HostApi call.
 * Messages pass through collabMessagesPage, then mergeCollabMessages, then
 * reconcileCollabStreamingDrafts. buildCollabMessageLookup and lookupCollabReplyMessage resolve
 * replies, and parseCollabStructuredMessage strips card and handoff blocks for display.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import java.util.UUID

/**
 * Returns the first array found under the given keys, tried in argument order, so the first key
 * has priority. For example, arrAny("sessions", "items") reads "items" only when "sessions" is
 * missing or not an array.
 */
private fun JsonValue.Object.arrAny(vararg keys: String): List<JsonValue>? {
    for (key in keys) {
        arrOrNull(key)?.let { return it }
    }
    return null
}

/**
 * Works the same way as arrAny but reads numbers through asNumber on the raw entry, so a key whose
 * value is not a number is skipped and the next key is tried.
 */
private fun JsonValue.Object.doubleAny(vararg keys: String): Double? {
    for (key in keys) {
        value[key]?.asNumber()?.let { return it }
    }
    return null
}

/**
 * Returns the first long found under the keys, in priority order; null when no key yields one.
 */
private fun JsonValue.Object.longAny(vararg keys: String): Long? {
    for (key in keys) {
        longOrNull(key)?.let { return it }
    }
    return null
}

/**
 * Returns the first boolean found under the keys, in priority order; callers add their own default
 * through ?: false.
 */
private fun JsonValue.Object.boolAny(vararg keys: String): Boolean? {
    for (key in keys) {
        boolOrNull(key)?.let { return it }
    }
    return null
}

/**
 * A null or non-object node gives an empty UsageSourcedTokens rather than null, so every usage row
 * always carries a tokens value. Only the vendor log and the disagreement flag accept both key
 * spellings; "protocol" is read under that single key.
 */
private fun parseUsageSourcedTokens(node: JsonValue?): UsageSourcedTokens {
    val obj = node?.asObject() ?: return UsageSourcedTokens()
    return UsageSourcedTokens(
        protocolTokens = parseUsageTokenCounts(obj.value["protocol"]),
        vendorLog = parseUsageTokenCounts(
            obj.value["vendorLog"] ?: obj.value["vendor_log"],
        ),
        sourcesDisagree = obj.boolAny("sourcesDisagree", "sources_disagree") ?: false,
    )
}

/**
 * Returns null for a missing or non-object node, so a source that is absent stays distinguishable
 * from one reporting zeros. Inside an object, each missing count becomes 0L.
 */
private fun parseUsageTokenCounts(node: JsonValue?): UsageTokenCounts? {
    node ?: return null
    val obj = node.asObject() ?: return null
    return UsageTokenCounts(
        inputTokens = obj.longAny("inputTokens", "input_tokens") ?: 0L,
        outputTokens = obj.longAny("outputTokens", "output_tokens") ?: 0L,
        cacheWriteTokens = obj.longAny("cacheWriteTokens", "cache_write_tokens") ?: 0L,
        cacheReadTokens = obj.longAny("cacheReadTokens", "cache_read_tokens") ?: 0L,
        totalTokens = obj.longAny("totalTokens", "total_tokens") ?: 0L,
    )
}

/**
 * Fetches the sessions of one workspace and drops any entry without a non-blank id. Blank optional
 * strings become null, and the fields that fall back do so as marked below.
 */
fun HostApi.kanbanSessionSummaries(
    origin: HostOrigin,
    token: String,
    workspaceId: String,
): List<KanbanSessionSummary> {
    // The call is not wrapped, so any exception it raises reaches the caller; kanbanAllSessions
    // catches it for each workspace.
    val value = call(origin, token, "get_session_summaries", mapOf("workspaceId" to workspaceId))
    // The response may be a bare array or an object that wraps the list under "sessions" or else
    // "items"; any other shape yields no sessions.
    val items = value.asArray()?.value ?: value.asObject()?.arrAny("sessions", "items") ?: emptyList()
    return items.mapNotNull { item ->
        val obj = item.asObject() ?: return@mapNotNull null
        val id = obj.textAny("id")
        if (id.isBlank()) return@mapNotNull null
        // The collaboration block is built only when the object is present; each of its fields
        // becomes null when blank.
        val collaboration = obj.objOrNull("collaboration")?.let {
            KanbanSessionCollaboration(
                memberId = it.textAny("memberId", "member_id").takeIf { v -> v.isNotBlank() },
                memberName = it.textAny("memberName", "member_name").takeIf { v -> v.isNotBlank() },
                threadId = it.textAny("threadId", "thread_id").takeIf { v -> v.isNotBlank() },
                threadKind = it.textAny("threadKind", "thread_kind").takeIf { v -> v.isNotBlank() },
                threadName = it.textAny("threadName", "thread_name").takeIf { v -> v.isNotBlank() },
            )
        }
        // createdAt is kept in a local because updatedAt falls back to it, so an item with no
        // update time sorts by its creation time in kanbanAllSessions.
        val createdAt = obj.textAny("createdAt", "created_at")
        // workspaceId falls back to the requested workspace when the item omits it, so the
        // case-insensitive filtering used elsewhere still has a value to compare.
        KanbanSessionSummary(
            id = id,
            workspaceId = obj.textAny("workspaceId", "workspace_id").ifBlank { workspaceId },
            taskId = obj.textAny("taskId", "task_id").takeIf { it.isNotBlank() },
            name = obj.textOrNull("name"),
            displayName = obj.textAny("displayName", "display_name").takeIf { it.isNotBlank() },
            status = KanbanSessionStatus.fromRaw(obj.textOrNull("status")),
            executor = obj.textOrNull("executor"),
            agentId = obj.textAny("agentId", "agent_id").takeIf { it.isNotBlank() },
            workspaceName = obj.textAny("workspaceName", "workspace_name").takeIf { it.isNotBlank() },
            workspaceBranch = obj.textAny("workspaceBranch", "workspace_branch").takeIf { it.isNotBlank() },
            createdAt = createdAt,
            updatedAt = obj.textAny("updatedAt", "updated_at").ifBlank { createdAt },
            firstPrompt = obj.textAny("firstPrompt", "first_prompt").takeIf { it.isNotBlank() },
            isRunning = obj.boolAny("isRunning", "is_running") ?: false,
            pinnedAt = obj.textAny("pinnedAt", "pinned_at").takeIf { it.isNotBlank() },
            model = obj.textOrNull("model")?.takeIf { it.isNotBlank() },
            collaboration = collaboration,
        )
    }
}

/**
 * Merges sessions from several workspaces and returns them pinned first, then by updatedAt
 * descending. updatedAt is compared as text, so the order is lexicographic.
 */
fun HostApi.kanbanAllSessions(
    origin: HostOrigin,
    token: String,
    workspaceIds: List<String>,
): List<KanbanSessionSummary> {
    // Ids are trimmed, blanks removed and duplicates dropped, so ["a", " a ", ""] queries "a" only
    // once.
    val ids = workspaceIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    // Keyed by session id, so a session reported by two workspaces keeps the version from the
    // later workspace.
    val merged = linkedMapOf<String, KanbanSessionSummary>()
    // Each workspace failure is swallowed on its own, so one failing workspace does not hide the
    // others.
    ids.forEach { wid ->
        runCatching { kanbanSessionSummaries(origin, token, wid) }.getOrNull()
            ?.forEach { merged[it.id] = it }
    }
    // The fallback runs only when nothing was merged, whether the workspaces returned no sessions
    // or every call failed.
    if (merged.isEmpty()) {
        // Reads up to 30 recent conversations; a failure here also ends in an empty result rather
        // than an exception.
        val recent = runCatching { listRecent(origin, token, 30, null) }.getOrNull() ?: emptyList()
        // Workspace ids are lowercased for matching. An empty id list accepts every recent
        // conversation.
        val wsSet = ids.map { it.lowercase() }.toSet()
        recent.forEach { summary ->
            if (wsSet.isEmpty() || summary.workspaceId.lowercase() in wsSet) {
                val ks = KanbanSessionSummary.fromConversationSummary(summary)
                merged[ks.id] = ks
            }
        }
    }
    // Pinned sessions come first; inside each group the larger updatedAt string comes first.
    return merged.values.sortedWith(
        compareByDescending<KanbanSessionSummary> { it.isPinned }
            .thenByDescending { it.updatedAt },
    )
}

/**
 * If the status RPC throws, Archived is routed to archiveConversation and every other status to
 * setConversationStatus with the same raw value. The fallback call is not wrapped, so its failure
 * propagates.
 */
fun HostApi.updateKanbanSessionStatus(origin: HostOrigin, token: String, sessionId: String, status: KanbanSessionStatus) {
    val ok = runCatching {
        call(origin, token, "update_session_status", mapOf("sessionId" to sessionId, "status" to status.rawValue))
    }.isSuccess
    if (!ok) {
        if (status == KanbanSessionStatus.Archived) {
            archiveConversation(origin, token, sessionId)
        } else {
            setConversationStatus(origin, token, sessionId, status.rawValue)
        }
    }
}

fun HostApi.renameKanbanSession(origin: HostOrigin, token: String, sessionId: String, name: String?) {
    // Whitespace-only or null names become null, which the session RPC receives as a null "name".
    // The fallback receives an empty string instead.
    val trimmed = name?.trim()?.takeIf { it.isNotEmpty() }
    val ok = runCatching {
        call(origin, token, "rename_session", mapOf("sessionId" to sessionId, "name" to trimmed))
    }.isSuccess
    if (!ok) {
        renameConversation(origin, token, sessionId, trimmed.orEmpty())
    }
}

/**
 * Falls back to setConversationPinned only when the session RPC throws; that fallback's errors
 * propagate.
 */
fun HostApi.setKanbanSessionPinned(origin: HostOrigin, token: String, sessionId: String, pinned: Boolean) {
    val ok = runCatching {
        call(origin, token, "set_session_pinned", mapOf("sessionId" to sessionId, "pinned" to pinned))
    }.isSuccess
    if (!ok) setConversationPinned(origin, token, sessionId, pinned)
}

/**
 * All failures are swallowed, so marking as viewed never raises to the caller.
 */
fun HostApi.markKanbanSessionViewed(origin: HostOrigin, token: String, sessionId: String) {
    runCatching { call(origin, token, "mark_session_viewed", mapOf("sessionId" to sessionId)) }
}

/**
 * Falls back to deleteConversation when the session RPC throws.
 */
fun HostApi.deleteKanbanSession(origin: HostOrigin, token: String, sessionId: String) {
    val ok = runCatching { call(origin, token, "delete_session", mapOf("sessionId" to sessionId)) }.isSuccess
    if (!ok) deleteConversation(origin, token, sessionId)
}

/**
 * Returns the new conversation id, or null when the response is not an object or carries a blank
 * id. Call errors propagate.
 */
fun HostApi.forkKanbanConversation(origin: HostOrigin, token: String, conversationId: String): String? {
    val obj = call(origin, token, "conversation_fork", mapOf("conversationId" to conversationId)).asObject() ?: return null
    return obj.textAny("conversationId", "conversation_id").takeIf { it.isNotBlank() }
}

/**
 * Blank projectId is sent as null. The date range goes out as its raw value.
 */
fun HostApi.projectUsageStatistics(
    origin: HostOrigin,
    token: String,
    scope: String,
    projectId: String? = null,
    dateRange: UsageDateRange = UsageDateRange.SevenDays,
): ProjectUsageStatistics {
    // A non-object response yields empty statistics that echo the requested scope and project.
    // Call errors are not caught here.
    val obj = call(
        origin,
        token,
        "get_project_usage_statistics",
        linkedMapOf(
            "scope" to scope,
            "dateRange" to dateRange.rawValue,
            "projectId" to projectId?.takeIf { it.isNotBlank() },
        ),
    ).asObject() ?: return ProjectUsageStatistics(scope, projectId.orEmpty())

    // Each list section skips non-object entries. Counts read as Long are converted to Int, and
    // cost fields stay null when absent rather than becoming zero.
    return ProjectUsageStatistics(
        scope = obj.textAny("scope").ifBlank { scope },
        projectId = obj.textAny("projectId", "project_id"),
        projectName = obj.textAny("projectName", "project_name").ifBlank { "全局" },
        totalSessions = (obj.longAny("totalSessions", "total_sessions") ?: 0L).toInt(),
        totalTokens = parseUsageSourcedTokens(obj.value["totalTokens"] ?: obj.value["total_tokens"]),
        estimatedCost = obj.doubleAny("estimatedCost", "estimated_cost"),
        vendorEstimatedCost = obj.doubleAny("vendorEstimatedCost", "vendor_estimated_cost"),
        sessions = (obj.arrAny("sessions") ?: emptyList()).mapNotNull { item ->
            val o = item.asObject() ?: return@mapNotNull null
            // A missing sessionId is replaced with a random UUID, so each row has an id, but that
            // id changes on every fetch.
            UsageSessionItem(
                sessionId = o.textAny("sessionId", "session_id").ifBlank { UUID.randomUUID().toString() },
                workspaceId = o.textAny("workspaceId", "workspace_id"),
                folder = o.textOrNull("folder")?.takeIf { it.isNotBlank() },
                agentId = o.textAny("agentId", "agent_id").takeIf { it.isNotBlank() },
                timestamp = o.longAny("timestamp") ?: 0L,
                model = o.textOrNull("model")?.takeIf { it.isNotBlank() },
                tokens = parseUsageSourcedTokens(o.value["tokens"]),
                cost = o.doubleAny("cost"),
                summary = o.textOrNull("summary")?.takeIf { it.isNotBlank() },
                turns = o.longAny("turns")?.toInt(),
            )
        },
        dailyUsage = (obj.arrAny("dailyUsage", "daily_usage") ?: emptyList()).mapNotNull { item ->
            val o = item.asObject() ?: return@mapNotNull null
            // modelsUsed keeps only the entries that asText turns into text; other entries are
            // dropped.
            UsageDailyItem(
                date = o.textAny("date"),
                sessions = (o.longAny("sessions") ?: 0L).toInt(),
                tokens = parseUsageSourcedTokens(o.value["tokens"]),
                cost = o.doubleAny("cost"),
                modelsUsed = (o.arrAny("modelsUsed", "models_used") ?: emptyList()).mapNotNull { it.asText() },
                turns = o.longAny("turns")?.toInt(),
            )
        },
        byModel = (obj.arrAny("byModel", "by_model") ?: emptyList()).mapNotNull { item ->
            val o = item.asObject() ?: return@mapNotNull null
            // A blank model name is replaced by a fixed label, so every entry has a display name.
            UsageModelItem(
                model = o.textAny("model").ifBlank { "未提供" },
                sessionCount = (o.longAny("sessionCount", "session_count") ?: 0L).toInt(),
                tokens = parseUsageSourcedTokens(o.value["tokens"]),
                cost = o.doubleAny("cost"),
            )
        },
        byFolder = (obj.arrAny("byFolder", "by_folder") ?: emptyList()).mapNotNull { item ->
            val o = item.asObject() ?: return@mapNotNull null
            UsageFolderItem(
                workspaceId = o.textAny("workspaceId", "workspace_id"),
                folder = o.textOrNull("folder")?.takeIf { it.isNotBlank() },
                sessionCount = (o.longAny("sessionCount", "session_count") ?: 0L).toInt(),
                tokens = parseUsageSourcedTokens(o.value["tokens"]),
                cost = o.doubleAny("cost"),
            )
        },
        byAgent = (obj.arrAny("byAgent", "by_agent") ?: emptyList()).mapNotNull { item ->
            val o = item.asObject() ?: return@mapNotNull null
            // A blank agent id is replaced by the literal "unprovided".
            UsageAgentItem(
                agentId = o.textAny("agentId", "agent_id").ifBlank { "unprovided" },
                sessionCount = (o.longAny("sessionCount", "session_count") ?: 0L).toInt(),
                tokens = parseUsageSourcedTokens(o.value["tokens"]),
                cost = o.doubleAny("cost"),
            )
        },
        unattributedVendorSessions =
            (obj.longAny("unattributedVendorSessions", "unattributed_vendor_sessions") ?: 0L).toInt(),
        lastUpdated = obj.longAny("lastUpdated", "last_updated") ?: 0L,
    )
}

/**
 * Maps the response to one of three outcomes, Ok, Unavailable or Error; a thrown call becomes
 * Error carrying the exception message.
 */
fun HostApi.agentPlanUsage(origin: HostOrigin, token: String, agentId: String): PlanUsageResponse {
    // getOrElse returns an Error from the whole function on exception, and the following elvis
    // covers a successful call whose result is not an object.
    val obj = runCatching { call(origin, token, "agent_plan_usage", mapOf("agentId" to agentId)).asObject() }
        .getOrElse { return PlanUsageResponse.Error(it.message ?: "读取失败") }
        ?: return PlanUsageResponse.Error("读取失败")
    // The type is uppercased, so "ok" and "OK" are treated the same. Any type other than OK or
    // UNAVAILABLE, including a missing one, becomes Error with the server message or a fixed
    // fallback.
    return when (obj.textAny("type").uppercase()) {
        "OK" -> {
            // An OK response without a usage object still counts as success, with an empty
            // AgentPlanUsage.
            val usage = obj.objOrNull("usage") ?: return PlanUsageResponse.Ok(AgentPlanUsage())
            PlanUsageResponse.Ok(
                AgentPlanUsage(
                    planType = usage.textAny("planType", "plan_type").takeIf { it.isNotBlank() },
                    windows = (usage.arrAny("windows") ?: emptyList()).mapNotNull { value ->
                        val o = value.asObject() ?: return@mapNotNull null
                        // Windows without an id get a random UUID. usedPercent, windowMinutes and
                        // resetsAtMs stay null when absent.
                        PlanUsageWindow(
                            id = o.textAny("id").ifBlank { UUID.randomUUID().toString() },
                            usedPercent = o.doubleAny("usedPercent", "used_percent"),
                            windowMinutes = o.longAny("windowMinutes", "window_minutes"),
                            resetsAtMs = o.longAny("resetsAtMs", "resets_at_ms"),
                        )
                    },
                    credits = usage.objOrNull("credits")?.let {
                        PlanCredits(
                            balance = it.textOrNull("balance"),
                            unlimited = it.boolAny("unlimited") ?: false,
                        )
                    },
                ),
            )
        }
        "UNAVAILABLE" -> PlanUsageResponse.Unavailable(
            obj.textAny("reason").ifBlank { "UNSUPPORTED_AGENT" },
        )
        else -> PlanUsageResponse.Error(obj.textAny("message").ifBlank { "读取失败" })
    }
}

/**
 * Returns null only for a null object; a member with no id keys still gets built with whatever
 * textAny returns.
 */
private fun parseSidebarMember(obj: JsonValue.Object?): CollabSidebarMember? {
    obj ?: return null
    // The avatar may be a plain string or a JSON object; an object is re-encoded to text so the
    // model holds a single string form.
    val avatar = when (val value = obj.value["avatar"]) {
        is JsonValue.Text -> value.value
        is JsonValue.Object -> value.encode()
        else -> null
    }
    return CollabSidebarMember(
        memberId = obj.textAny("member_id", "memberId", "id"),
        identityMemberId = obj.textAny("identity_member_id", "identityMemberId").takeIf { it.isNotBlank() },
        name = obj.textAny("name", "nickname", "displayName").ifBlank { "助手" },
        avatar = avatar,
        color = obj.textOrNull("color")?.takeIf { it.isNotBlank() },
        conversationId = obj.textAny("conversation_id", "conversationId").takeIf { it.isNotBlank() },
        agent = obj.textAny("agent", "agent_id", "agentId").takeIf { it.isNotBlank() },
        isSupervisor = obj.boolAny("is_supervisor", "isSupervisor") ?: false,
    )
}

/**
 * Unlike the other collaboration readers, this call is not wrapped in runCatching, so errors reach
 * the caller. A blank workspace returns early without a request.
 */
fun HostApi.collabSidebar(origin: HostOrigin, token: String, workspaceId: String): List<CollabSidebarItem> {
    if (workspaceId.isBlank()) return emptyList()
    val value = collaboration(origin, token, "thread.listSidebar", mapOf("workspaceId" to workspaceId))
    // Accepts a bare array or an object that wraps the list under "items" or else "threads".
    val items = value.asArray()?.value ?: value.asObject()?.arrAny("items", "threads") ?: emptyList()
    return items.mapNotNull { item ->
        val obj = item.asObject() ?: return@mapNotNull null
        // Entries without a thread id are skipped, since the id drives the kind default and
        // read-marking.
        val threadId = obj.textAny("thread_id", "threadId", "id")
        if (threadId.isBlank()) return@mapNotNull null
        // The last message is read from either spelling of the key; when neither is an object,
        // lastMessage is null.
        val lastRaw = obj.objOrNull("last_message") ?: obj.objOrNull("lastMessage")
        val lastMessage = lastRaw?.let { last ->
            CollabLastMessage(
                seq = last.longAny("seq")?.toInt(),
                preview = last.textOrNull("preview"),
                origin = last.textOrNull("origin"),
                createdAt = last.textAny("created_at", "createdAt").takeIf { it.isNotBlank() },
            )
        }
        // Preview members that fail to parse are dropped; the preview list's size doubles as the
        // member count fallback.
        val previews = (obj.arrAny("members_preview", "membersPreview") ?: emptyList()).mapNotNull { parseSidebarMember(it.asObject()) }
        // A missing kind is inferred from the id: "direct:x" becomes "dm" and anything else
        // "group". memberCount prefers the server count and falls back to the number of parsed
        // previews.
        CollabSidebarItem(
            kind = obj.textAny("kind").ifBlank { if (threadId.startsWith("direct:")) "dm" else "group" },
            threadId = threadId,
            spaceId = obj.textAny("space_id", "spaceId").takeIf { it.isNotBlank() },
            name = obj.textAny("name", "title"),
            tagColor = obj.textAny("tag_color", "tagColor").takeIf { it.isNotBlank() },
            lastMessage = lastMessage,
            lastActivityAt = obj.textAny("last_activity_at", "lastActivityAt").takeIf { it.isNotBlank() },
            unreadCount = (obj.longAny("unread_count", "unreadCount") ?: 0L).toInt(),
            membersPreview = previews,
            memberCount = obj.longAny("member_count", "memberCount")?.toInt() ?: previews.size,
            member = parseSidebarMember(obj.objOrNull("member")),
            groupId = obj.textAny("group_id", "groupId").takeIf { it.isNotBlank() },
        )
    }
}

/**
 * Failures and blank workspaces both yield an empty list. Groups without an id are dropped.
 */
fun HostApi.collabContactGroups(origin: HostOrigin, token: String, workspaceId: String): List<CollabContactGroup> {
    if (workspaceId.isBlank()) return emptyList()
    val list = runCatching {
        collaboration(origin, token, "contactGroup.list", mapOf("workspaceId" to workspaceId))
    }.getOrNull() ?: return emptyList()
    val items = list.asArray()?.value ?: list.asObject()?.arrAny("groups", "items") ?: emptyList()
    // The result is sorted by sortOrder with a stable sort, so groups with equal order keep the
    // server's order; a missing order counts as 0.
    return items.mapNotNull { item ->
        val obj = item.asObject() ?: return@mapNotNull null
        val id = obj.textAny("group_id", "groupId", "id")
        if (id.isBlank()) return@mapNotNull null
        CollabContactGroup(
            groupId = id,
            workspaceId = obj.textAny("workspace_id", "workspaceId").ifBlank { workspaceId },
            name = obj.textAny("name"),
            sortOrder = (obj.longAny("sort_order", "sortOrder") ?: 0L).toInt(),
        )
    }.sortedBy { it.sortOrder }
}

/**
 * Returns spaces with a non-blank id; any failure or a blank workspace gives an empty list.
 */
fun HostApi.collabSpaces(origin: HostOrigin, token: String, workspaceId: String): List<CollabSpaceSummary> {
    if (workspaceId.isBlank()) return emptyList()
    val value = runCatching { collaboration(origin, token, "space.list", mapOf("workspaceId" to workspaceId)) }.getOrNull()
        ?: return emptyList()
    val items = value.asArray()?.value ?: value.asObject()?.arrAny("spaces", "items") ?: emptyList()
    return items.mapNotNull { item ->
        val obj = item.asObject() ?: return@mapNotNull null
        val id = obj.textAny("space_id", "spaceId", "id")
        if (id.isBlank()) return@mapNotNull null
        CollabSpaceSummary(
            spaceId = id,
            name = obj.textAny("name"),
            leadMemberId = obj.textAny("lead_member_id", "leadMemberId").takeIf { it.isNotBlank() },
        )
    }
}

/**
 * Failures give an empty list. Members get a fallback nickname and the kind "agent" when none is
 * given.
 */
fun HostApi.collabSpaceMembers(origin: HostOrigin, token: String, spaceId: String): List<CollabSpaceMember> {
    if (spaceId.isBlank()) return emptyList()
    val value = runCatching { collaboration(origin, token, "space.listMembers", mapOf("spaceId" to spaceId)) }.getOrNull()
        ?: return emptyList()
    val items = value.asArray()?.value ?: value.asObject()?.arrAny("members", "items") ?: emptyList()
    return items.mapNotNull { item ->
        val obj = item.asObject() ?: return@mapNotNull null
        // Same avatar handling as parseSidebarMember: text stays as is and an object is re-encoded
        // to JSON text.
        val avatarRaw = when (val a = obj.value["avatar"]) {
            is JsonValue.Text -> a.value
            is JsonValue.Object -> a.encode()
            else -> null
        }
        CollabSpaceMember(
            memberId = obj.textAny("member_id", "memberId", "id"),
            identityMemberId = obj.textAny("identity_member_id", "identityMemberId").takeIf { it.isNotBlank() },
            nickname = obj.textAny("nickname", "name").ifBlank { "助手" },
            kind = obj.textAny("kind").ifBlank { "agent" },
            avatar = avatarRaw,
            color = obj.textOrNull("color")?.takeIf { it.isNotBlank() },
            conversationId = obj.textAny("conversation_id", "conversationId").takeIf { it.isNotBlank() },
            isSupervisor = obj.boolAny("is_supervisor", "isSupervisor") ?: false,
        )
    }
}

/** A before-cursor wins over a since-cursor; without either the latest page is requested. */
fun buildCollabListMessagesInput(
    spaceId: String,
    limit: Int = 80,
    sinceSeq: Long? = null,
    beforeSeq: Long? = null,
    latest: Boolean = (sinceSeq == null && beforeSeq == null),
): Map<String, Any> =
    if (beforeSeq != null) {
        linkedMapOf<String, Any>("spaceId" to spaceId, "beforeSeq" to beforeSeq, "limit" to limit)
    } else if (sinceSeq != null && sinceSeq > 0L) {
        // A sinceSeq of 0 or less counts as no cursor, so sinceSeq = 0 without beforeSeq requests
        // the latest page.
        linkedMapOf<String, Any>("spaceId" to spaceId, "sinceSeq" to sinceSeq, "limit" to limit)
    } else {
        // With beforeSeq = 40, the map sent is spaceId, beforeSeq 40 and limit, even when sinceSeq
        // is also set.
        linkedMapOf<String, Any>("spaceId" to spaceId, "latest" to true, "limit" to limit)
    }

/**
 * A null root gives an empty page. fallbackSpaceId fills scheduled entries that omit their space.
 */
fun parseCollabMessagesPage(root: JsonValue.Object?, fallbackSpaceId: String = ""): CollabMessagesPage {
    root ?: return CollabMessagesPage()
    val messages = (root.arrAny("messages", "items") ?: emptyList()).mapNotNull { item ->
        val obj = item.asObject() ?: return@mapNotNull null
        // Envelope fields may be nested under "envelope" or sit beside the message's own fields;
        // the object itself is used when no envelope exists.
        val env = obj.objOrNull("envelope") ?: obj
        // Reactions with a blank emoji are dropped.
        val reactions = (env.arrAny("reactions") ?: emptyList()).mapNotNull { r ->
            val o = r.asObject() ?: return@mapNotNull null
            val emoji = o.textAny("emoji")
            if (emoji.isBlank()) return@mapNotNull null
            CollabReaction(emoji, o.textAny("actor"))
        }
        val envelope = CollabMessageEnvelope(
            env.textOrNull("id"),
            env.textAny("sender", "senderName", "sender_name"),
            env.textAny("content", "text", "body"),
            env.textOrNull("summary"),
            (env.arrAny("to") ?: emptyList()).mapNotNull { it.asText() },
            env.textAny("published", "createdAt", "created_at").takeIf { it.isNotBlank() },
            env.textAny("conversation_id", "conversationId").takeIf { it.isNotBlank() },
            reactions,
        )
        // Receipts are read from "receipts" or else "deliveries"; blank strings become null.
        val receipts = (obj.arrAny("receipts", "deliveries") ?: emptyList()).mapNotNull { r ->
            val o = r.asObject() ?: return@mapNotNull null
            CollabDeliveryReceipt(
                o.textAny("conversation_id", "conversationId").takeIf { it.isNotBlank() },
                o.textAny("nickname", "memberName", "member_name").takeIf { it.isNotBlank() },
                o.textOrNull("delivered"),
                o.textAny("state", "status").takeIf { it.isNotBlank() },
                o.textAny("turn_id", "turnId").takeIf { it.isNotBlank() },
            )
        }
        // A missing seq becomes 0, and mergeCollabMessages treats a seq of 0 or less as
        // unsequenced when matching and sorting.
        CollabSpaceMessage(
            obj.textOrNull("id"),
            (obj.longAny("seq", "sequence") ?: 0L).toInt(),
            obj.textOrNull("origin"),
            obj.textAny("in_reply_to", "inReplyTo").takeIf { it.isNotBlank() },
            obj.boolAny("streaming") ?: false,
            obj.textAny("operationId", "operation_id").takeIf { it.isNotBlank() },
            obj.textAny("turnId", "turn_id").takeIf { it.isNotBlank() },
            receipts,
            envelope,
        )
    }
    // Scheduled entries without an id get a random UUID, so their ids are not stable across
    // fetches.
    val scheduled = (root.arrAny("scheduled") ?: emptyList()).mapNotNull { item ->
        val o = item.asObject() ?: return@mapNotNull null
        CollabScheduledMessage(
            o.textAny("id", "delayed_input_id").ifBlank { UUID.randomUUID().toString() },
            o.textAny("space_id", "spaceId").ifBlank { fallbackSpaceId },
            o.textAny("content"),
            o.textAny("deliver_at", "deliverAt"),
            o.textOrNull("status"),
        )
    }
    // Cards default to kind "ask" and status "pending". Without a payload object, every payload
    // field is null and options is empty.
    val cards = (root.arrAny("cards") ?: emptyList()).mapNotNull { item ->
        val o = item.asObject() ?: return@mapNotNull null
        val payload = o.objOrNull("payload")
        CollabCard(
            o.textAny("id"),
            o.textAny("kind").ifBlank { "ask" },
            o.textAny("status").ifBlank { "pending" },
            payload?.textOrNull("action"),
            payload?.textOrNull("command"),
            payload?.textOrNull("reason"),
            payload?.textOrNull("question"),
            (payload?.arrAny("options") ?: emptyList()).mapNotNull { it.asText() },
        )
    }
    // hasMoreBefore and oldestSeq describe older history; oldestSeq can be passed back as
    // beforeSeq to page upward.
    return CollabMessagesPage(
        messages,
        scheduled,
        cards,
        root.textAny("conversationId", "conversation_id").takeIf { it.isNotBlank() },
        root.boolAny("hasMoreBefore", "has_more_before") ?: false,
        root.longAny("oldestSeq", "oldest_seq"),
    )
}

/**
 * Builds the request with buildCollabListMessagesInput and parses the reply; errors from the call
 * propagate.
 */
fun HostApi.collabMessagesPage(
    origin: HostOrigin,
    token: String,
    spaceId: String,
    limit: Int = 80,
    sinceSeq: Long? = null,
    beforeSeq: Long? = null,
    latest: Boolean = (sinceSeq == null && beforeSeq == null),
): CollabMessagesPage {
    val input = buildCollabListMessagesInput(
        spaceId = spaceId,
        limit = limit,
        sinceSeq = sinceSeq,
        beforeSeq = beforeSeq,
        latest = latest,
    )
    val obj = collaboration(origin, token, "space.listMessages", input).asObject()
    return parseCollabMessagesPage(obj, fallbackSpaceId = spaceId)
}

/**
 * Delegates unchanged to collabMessagesPage with the same arguments.
 */
fun HostApi.collabMessages(
    origin: HostOrigin,
    token: String,
    spaceId: String,
    limit: Int = 80,
    sinceSeq: Long? = null,
    beforeSeq: Long? = null,
    latest: Boolean = (sinceSeq == null && beforeSeq == null),
): CollabMessagesPage = collabMessagesPage(origin, token, spaceId, limit, sinceSeq, beforeSeq, latest)

/**
 * Prefers rawId over the envelope id and strips the space-message URI prefix, so a prefixed id and
 * a bare "abc" compare equal. A blank result becomes null.
 */
private fun explicitCollabMessageId(msg: CollabSpaceMessage): String? =
    (msg.rawId ?: msg.envelope.id)
        ?.replace("qualatia://space-message/", "")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * The newer message wins, but each of the four optional ids falls back to the older value when the
 * newer one is null, so a refresh without those ids does not erase them.
 */
private fun mergeCollabMessageFields(older: CollabSpaceMessage, newer: CollabSpaceMessage): CollabSpaceMessage =
    newer.copy(
        rawId = newer.rawId ?: older.rawId,
        inReplyTo = newer.inReplyTo ?: older.inReplyTo,
        operationId = newer.operationId ?: older.operationId,
        turnId = newer.turnId ?: older.turnId,
    )

/** Merges incoming messages into the existing ones; a non-incremental merge starts from an empty list. */
fun mergeCollabMessages(
    existing: List<CollabSpaceMessage>,
    incoming: List<CollabSpaceMessage>,
    isIncremental: Boolean = true,
): List<CollabSpaceMessage> {
    // A full refresh discards existing messages by merging the incoming ones into an empty list.
    if (!isIncremental) return mergeCollabMessages(emptyList(), incoming, isIncremental = true)
    if (existing.isEmpty() && incoming.isEmpty()) return emptyList()
    // Works on a copy, so the caller's list is never modified.
    val out = existing.toMutableList()

    // The highest settled seq already held; 0 when there is none. A settled incoming message above
    // it is treated as new when drafts are matched below.
    val maxExistingSeq = existing.asSequence().filter { !it.isStreamingDraft && it.seq > 0 }
        .maxOfOrNull { it.seq } ?: 0

    // Each incoming message either replaces a matching entry in place, through the field merge, or
    // is appended; drafts are handled first in their own branch.
    for (m in incoming) {
        val explicit = explicitCollabMessageId(m)
        val turnId = m.effectiveTurnId
        val opId = m.operationId?.takeIf { it.isNotBlank() }
        // idx is the position to overwrite, or -1 to append.
        val idx = when {
            m.isStreamingDraft -> {
                // A draft whose turn or operation already has a settled message is dropped.
                if (out.any { !it.isStreamingDraft && it.seq > 0 && (turnId != null && it.effectiveTurnId == turnId || opId != null && it.operationId == opId) }) {
                    continue
                } else {
                    // A draft matches an existing draft by explicit id, id, turn or operation.
                    // When either side lacks a turn id, a sender match that ignores case is also
                    // enough.
                    out.indexOfFirst { ex ->
                        if (!ex.isStreamingDraft) return@indexOfFirst false
                        (explicit != null && explicitCollabMessageId(ex) == explicit) ||
                            ex.id == m.id ||
                            (turnId != null && ex.effectiveTurnId == turnId) ||
                            (opId != null && ex.operationId == opId) ||
                            (turnId == null || ex.effectiveTurnId == null) &&
                            m.envelope.sender.isNotBlank() &&
                            ex.envelope.sender.equals(m.envelope.sender, true)
                    }
                }
            }
            else -> {
                // Drafts superseded by this settled message are removed.
                out.removeAll { ex ->
                    if (!ex.isStreamingDraft) return@removeAll false
                    (explicit != null && explicitCollabMessageId(ex) == explicit) ||
                        (turnId != null && ex.effectiveTurnId == turnId) ||
                        (opId != null && ex.operationId == opId) ||
                        (m.seq > 0 && m.envelope.sender.isNotBlank() &&
                            ex.envelope.sender.equals(m.envelope.sender, true) &&
                            (m.seq > maxExistingSeq || ex.envelope.content.isNotBlank() &&
                                m.envelope.content.trim().startsWith(ex.envelope.content.trim().take(48))))
                }
                // Runs after the draft removal, so the index is taken on the updated list. Settled
                // messages match on explicit id, rawId, operation or equal positive seq.
                out.indexOfFirst { e ->
                    !e.isStreamingDraft && (
                        (explicit != null && explicitCollabMessageId(e) == explicit) ||
                            (!m.rawId.isNullOrBlank() && e.rawId == m.rawId) ||
                            (opId != null && e.operationId == opId) ||
                            (m.seq > 0 && e.seq == m.seq))
                }
            }
        }
        // For example, a settled seq 6 with no earlier match is appended, while a repeat of seq 6
        // overwrites the first copy.
        if (idx >= 0) out[idx] = mergeCollabMessageFields(out[idx], m) else out.add(m)
    }
    // Messages with a positive seq come first, in ascending seq order. Unsequenced ones follow in
    // their current order, kept by the index tie-break.
    val settled = out.filter { !it.isStreamingDraft }
        .withIndex()
        .sortedWith(
            compareBy<IndexedValue<CollabSpaceMessage>>({ if (it.value.seq > 0) 0 else 1 })
                .thenBy { it.value.seq }
                .thenBy { it.index },
        )
        .map { it.value }
    // Drafts are appended after all settled messages, whatever their seq.
    val drafts = out.filter { it.isStreamingDraft }
    // Deduplicates by id: a later entry with the same id replaces the value but keeps the first
    // one's position.
    return LinkedHashMap<String, CollabSpaceMessage>(settled.size + drafts.size).apply {
        settled.forEach { put(it.id, it) }
        drafts.forEach { put(it.id, it) }
    }.values.toList()
}

/** Drops streaming drafts that have no matching draft in the active tail page. */
fun reconcileCollabStreamingDrafts(
    merged: List<CollabSpaceMessage>,
    activeTailPage: List<CollabSpaceMessage>,
): List<CollabSpaceMessage> {
    // Settled messages always pass. A draft passes when some active draft shares its id, explicit
    // id or turn, or has the same non-blank sender ignoring case.
    fun matchesActive(m: CollabSpaceMessage, activeDrafts: List<CollabSpaceMessage>): Boolean {
        if (!m.isStreamingDraft) return true
        val explicit = explicitCollabMessageId(m)
        val turnId = m.effectiveTurnId
        return activeDrafts.any { s ->
            s.id == m.id ||
                (explicit != null && explicitCollabMessageId(s) == explicit) ||
                (turnId != null && s.effectiveTurnId == turnId) ||
                (m.envelope.sender.isNotBlank() && s.envelope.sender.equals(m.envelope.sender, true))
        }
    }

    val drafts = merged.filter { it.isStreamingDraft }
    // Without drafts there is nothing to reconcile, and the same list is returned.
    if (drafts.isEmpty()) return merged
    val activeDrafts = activeTailPage.filter { it.isStreamingDraft }
    // When the tail page has no drafts, every draft is dropped and settled messages are kept in
    // order.
    if (activeDrafts.isEmpty()) return merged.filter { !it.isStreamingDraft }
    return merged.filter { m ->
        if (!m.isStreamingDraft) return@filter true
        matchesActive(m, activeDrafts)
    }
}

/**
 * Builds a lookup for reply resolution, indexed by id, by the prefixed id, by rawId and by
 * envelope id. A later message overwrites an earlier one under the same key.
 */
fun buildCollabMessageLookup(messages: List<CollabSpaceMessage>): Map<String, CollabSpaceMessage> {
    if (messages.isEmpty()) return emptyMap()
    // Sized for about three keys per message.
    val map = HashMap<String, CollabSpaceMessage>(messages.size * 3)
    for (m in messages) {
        map[m.id] = m
        map["qualatia://space-message/${m.id}"] = m
        m.rawId?.takeIf { it.isNotBlank() }?.let { map[it] = m }
        m.envelope.id?.takeIf { it.isNotBlank() }?.let { map[it] = m }
    }
    return map
}

/**
 * Tries the trimmed reference as given, then with the space-message prefix removed, so both
 * prefixed and bare reply ids resolve; blank references give null.
 */
fun lookupCollabReplyMessage(
    lookup: Map<String, CollabSpaceMessage>,
    inReplyTo: String?,
): CollabSpaceMessage? {
    val key = inReplyTo?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return lookup[key] ?: lookup[key.removePrefix("qualatia://space-message/")]
}

/**
 * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
 */
private fun unescapeCollabXml(raw: String): String =
    raw.replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&amp;", "&")

/**
 * Reads the first attribute with this name, case-insensitively, whether its value is in double or
 * single quotes. The value is trimmed and unescaped, and an empty result becomes null.
 */
private fun extractXmlAttr(attrs: String, name: String): String? {
    val match = Regex("\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE).find(attrs)
        ?: return null
    // Group 1 holds a double-quoted value and group 2 a single-quoted one, so for id='c1' group 2
    // is used.
    val value = match.groups[1]?.value ?: match.groups[2]?.value ?: return null
    return unescapeCollabXml(value.trim()).takeIf { it.isNotEmpty() }
}

/**
 * Returns the trimmed, unescaped text of the first <tag>…</tag> element, or null when it is absent
 * or empty.
 */
private fun extractXmlField(inner: String, tag: String): String? {
    // The \b after the tag name means a "question" lookup does not match a <questions> element.
    val match = Regex("<" + tag + "\\b[^>]*>([\\s\\S]*?)</" + tag + ">", RegexOption.IGNORE_CASE).find(inner)
        ?: return null
    return unescapeCollabXml(match.groupValues[1].trim()).takeIf { it.isNotEmpty() }
}

/**
 * Each field comes from an attribute or else a child element, and text is the best single line to
 * display.
 */
private fun parseEmbeddedCard(attrs: String, inner: String): CollabEmbeddedCard {
    val id = extractXmlAttr(attrs, "id") ?: extractXmlField(inner, "id") ?: ""
    // The kind defaults to "ask" and is lowercased, so "APPROVAL" is compared as "approval" below.
    val kind = (extractXmlAttr(attrs, "kind") ?: extractXmlField(inner, "kind") ?: "ask").lowercase()
    val status = extractXmlAttr(attrs, "status") ?: extractXmlField(inner, "status")
    val question = extractXmlField(inner, "question")
    // Options are split on '|', so "Yes | No |" gives ["Yes", "No"].
    val options = extractXmlField(inner, "options")
        ?.split('|')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?: emptyList()
    val action = extractXmlField(inner, "action")
    val command = extractXmlField(inner, "command")
    val reason = extractXmlField(inner, "reason")
    val body = extractXmlField(inner, "body")
    // Tag-stripped card text, used when no field gives a body.
    val flattened = unescapeCollabXml(
        inner.replace(Regex("<questions\\b[^>]*>[\\s\\S]*?</questions>", RegexOption.IGNORE_CASE), "")
            .replace(CollabAnyXmlTagRegex, " ")
            .replace(Regex("\\s+"), " ")
            .trim(),
    )
    // Approval cards prefer action, reason, body, then command. Other kinds prefer question, body,
    // action, reason. Both end with the flattened text.
    val text = if (kind == "approval") {
        listOfNotNull(action, reason, body).firstOrNull { it.isNotBlank() } ?: command ?: flattened
    } else {
        listOfNotNull(question, body, action, reason).firstOrNull { it.isNotBlank() } ?: flattened
    }
    return CollabEmbeddedCard(id, kind, status, question, options, action, command, reason, text)
}

/**
 * A handoff takes from, to, depth, ask, done, constraints and a summary line, each from an
 * attribute or a child element.
 */
private fun parseEmbeddedHandoff(attrs: String, inner: String): CollabEmbeddedHandoff {
    val id = extractXmlAttr(attrs, "id") ?: extractXmlField(inner, "id") ?: ""
    // Sender and recipient accept several attribute names; for example, a to="x" attribute wins
    // over a <to> child.
    val from = extractXmlAttr(attrs, "from") ?: extractXmlAttr(attrs, "sender") ?: extractXmlField(inner, "from")
    val to = extractXmlAttr(attrs, "to")
        ?: extractXmlAttr(attrs, "target")
        ?: extractXmlAttr(attrs, "recipient")
        ?: extractXmlField(inner, "to")
    val depth = extractXmlAttr(attrs, "depth") ?: extractXmlField(inner, "depth")
    val ask = extractXmlField(inner, "ask") ?: extractXmlAttr(attrs, "ask")
    val done = extractXmlField(inner, "done")
    val constraints = extractXmlField(inner, "inputs_constraints") ?: extractXmlField(inner, "constraints")
    val summary = extractXmlField(inner, "summary") ?: extractXmlAttr(attrs, "summary")
    // Tags become line breaks; the non-empty trimmed lines are joined with " · ", so
    // <ask>A</ask><done>B</done> flattens to "A · B".
    val flattened = unescapeCollabXml(
        CollabAnyXmlTagRegex.replace(inner, "\n").lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" · "),
    )
    // The summary falls back through ask, done and the flattened text, then "" when all are empty.
    val summaryText = listOfNotNull(summary, ask, done, flattened.takeIf { it.isNotEmpty() })
        .firstOrNull { it.isNotBlank() } ?: ""
    return CollabEmbeddedHandoff(id, from, to, depth, summaryText, ask, done, constraints)
}

/**
 * CRLF is normalized and the text trimmed first, so "a\r\n\r\nb\n" counts as 3 lines, and blank
 * text counts as 0.
 */
fun countCollabMessageLines(text: String): Int {
    val normalized = text.replace("\r\n", "\n").trim()
    if (normalized.isEmpty()) return 0
    return normalized.count { it == '\n' } + 1
}

/**
 * Text is collapsed when it is longer than maxChars after trimming or has more than maxLines
 * lines; with the defaults, 13 short lines or 481 characters trigger it.
 */
fun shouldCollapseLongMessage(text: String, maxLines: Int = 12, maxChars: Int = 480): Boolean {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return false
    if (trimmed.length > maxChars) return true
    return countCollabMessageLines(trimmed) > maxLines
}

/**
 * Strips `<card>` / `<handoff>` XML blocks from the content and parses their fields.
 */
fun parseCollabStructuredMessage(rawContent: String): CollabParsedMessageContent {
    // Empty input returns at once, with zero lines and no collapsing.
    if (rawContent.isEmpty()) return CollabParsedMessageContent("", lineCount = 0, isCollapsible = false)
    val cards = mutableListOf<CollabEmbeddedCard>()
    val handoffs = mutableListOf<CollabEmbeddedHandoff>()
    // Blocks are parsed from the raw content before any cleaning, so cards and handoffs keep their
    // order of appearance within each kind. Full handoff blocks are added before self-closing
    // ones.
    CollabCardBlockRegex.findAll(rawContent).forEach { match ->
        cards.add(parseEmbeddedCard(match.groupValues[1], match.groupValues[2]))
    }
    CollabHandoffBlockRegex.findAll(rawContent).forEach { match ->
        handoffs.add(parseEmbeddedHandoff(match.groupValues[1], match.groupValues[2]))
    }
    CollabSelfClosingHandoffRegex.findAll(rawContent).forEach { match ->
        handoffs.add(parseEmbeddedHandoff(match.groupValues[1], ""))
    }
    // Cleaning starts from CRLF-normalized text, so the line count and collapse check see only \n
    // breaks.
    var clean = rawContent.replace("\r\n", "\n")
    clean = CollabCardBlockRegex.replace(clean, "")
    clean = CollabHandoffBlockRegex.replace(clean, "")
    clean = CollabSelfClosingHandoffRegex.replace(clean, "")
    // After complete blocks are removed, an unclosed opening tag removes everything up to the end,
    // which hides a block that is still being streamed.
    clean = CollabUnclosedCardRegex.replace(clean, "")
    clean = CollabUnclosedHandoffRegex.replace(clean, "")
    // Runs of three or more line breaks become one blank line, closing the gaps left by removed
    // blocks.
    clean = CollabExcessBlankLinesRegex.replace(clean, "\n\n").trim()
    return CollabParsedMessageContent(
        clean,
        cards,
        handoffs,
        countCollabMessageLines(clean),
        shouldCollapseLongMessage(clean),
    )
}

/**
 * Group 1 captures the attributes and group 2 the inner text, matched non-greedily so adjacent
 * cards stay separate.
 */
private val CollabCardBlockRegex = Regex("<card\\b([^>]*)>([\\s\\S]*?)</card>", RegexOption.IGNORE_CASE)
private val CollabUnclosedCardRegex = Regex("<card\\b[^>]*>[\\s\\S]*$", RegexOption.IGNORE_CASE)
/**
 * The (?<!/) lookbehind keeps a self-closing <handoff .../> from being taken as the start of a
 * full block.
 */
private val CollabHandoffBlockRegex = Regex("<handoff\\b([^>]*)(?<!/)>([\\s\\S]*?)</handoff>", RegexOption.IGNORE_CASE)
/**
 * Captures only the attributes; its inner text is passed as "" to parseEmbeddedHandoff.
 */
private val CollabSelfClosingHandoffRegex = Regex("<handoff\\b([^>]*?)/>", RegexOption.IGNORE_CASE)
private val CollabUnclosedHandoffRegex = Regex("<handoff\\b[^>]*>[\\s\\S]*$", RegexOption.IGNORE_CASE)
/**
 * Matches any opening or closing tag whose name uses letters, digits, _, : or -, with optional
 * attributes after whitespace.
 */
private val CollabAnyXmlTagRegex = Regex("</?[a-zA-Z0-9_:-]+(?:\\s[^>]*)?>")
/**
 * Matches three or more consecutive newlines.
 */
private val CollabExcessBlankLinesRegex = Regex("\\n{3,}")

/**
 * Builds a one-line preview: the clean text when any remains, else a labelled card or handoff
 * summary, else the raw content; every branch collapses whitespace to single spaces.
 */
fun collabMessagePreviewText(rawContent: String): String {
    val parsed = parseCollabStructuredMessage(rawContent)
    if (parsed.cleanText.isNotBlank()) return parsed.cleanText.replace(Regex("\\s+"), " ").trim()
    // The label depends only on whether the kind is "approval"; the body is appended when present.
    parsed.card?.let { card ->
        val label = if (card.kind == "approval") "[审批]" else "[提问]"
        return if (card.body.isNullOrBlank()) label else "$label ${card.body}"
    }
    parsed.handoff?.let { handoff ->
        return if (handoff.summary.isNullOrBlank()) "[交接]" else "[交接] ${handoff.summary}"
    }
    // Reached when nothing could be taken from the structured parse, so the raw markup is shown
    // flattened.
    return rawContent.replace(Regex("\\s+"), " ").trim()
}

/**
 * Posts a message to a space; errors from the collaboration call propagate.
 */
fun HostApi.collabPostMessage(
    origin: HostOrigin,
    token: String,
    spaceId: String,
    content: String,
    to: List<String> = emptyList(),
    inReplyTo: String? = null,
    delaySeconds: Int? = null,
    operationId: String = UUID.randomUUID().toString().lowercase(),
) {
    // A positive delay selects "space.post" and adds delaySeconds; a null, zero or negative delay
    // submits at once through "space.submit".
    val method = if (delaySeconds != null && delaySeconds > 0) "space.post" else "space.submit"
    val input = linkedMapOf<String, Any>(
        "spaceId" to spaceId,
        "content" to content,
        "operationId" to operationId,
    )
    if (to.isNotEmpty()) input["to"] = to
    if (!inReplyTo.isNullOrBlank()) input["inReplyTo"] = inReplyTo
    if (delaySeconds != null && delaySeconds > 0) input["delaySeconds"] = delaySeconds
    // The operation id goes both in the input and as a separate argument. By default it is a fresh
    // lowercase UUID, so two calls never share one unless the caller passes it.
    collaboration(origin, token, method, input, operationId)
}

/**
 * Sends a reaction to one message; nothing is returned and errors propagate.
 */
fun HostApi.collabReact(origin: HostOrigin, token: String, spaceId: String, messageId: String, emoji: String) {
    collaboration(origin, token, "space.react", mapOf("spaceId" to spaceId, "messageId" to messageId, "emoji" to emoji))
}

/**
 * The optional seq tells up to which message the thread counts as read; without it, only the
 * thread key is sent.
 */
fun HostApi.collabMarkRead(origin: HostOrigin, token: String, threadId: String, seq: Int? = null) {
    val input = mutableMapOf<String, Any>()
    // "direct:" threads are addressed as threadId and everything else as spaceId, the same prefix
    // rule collabSidebar uses for "dm".
    if (threadId.startsWith("direct:")) input["threadId"] = threadId else input["spaceId"] = threadId
    if (seq != null) input["seq"] = seq
    collaboration(origin, token, "thread.markRead", input)
}

/**
 * Uses the same direct-versus-space addressing as collabMarkRead.
 */
fun HostApi.collabMarkUnread(origin: HostOrigin, token: String, threadId: String) {
    val input = if (threadId.startsWith("direct:")) mapOf("threadId" to threadId) else mapOf("spaceId" to threadId)
    collaboration(origin, token, "thread.markUnread", input)
}

/**
 * Returns the new member's conversation id, or null when the reply is not an object or the id is
 * blank.
 */
fun HostApi.collabCreateMember(
    origin: HostOrigin,
    token: String,
    workspaceId: String,
    name: String,
    agentId: String? = null,
    roleId: String? = null,
    personaPrompt: String? = null,
    avatar: CollabBotAvatarConfig? = null,
    color: String? = null,
    isSupervisor: Boolean = false,
): String? {
    // The name is sent as both nickname and name, with a fresh lowercase operation id.
    val input = linkedMapOf<String, Any?>(
        "workspaceId" to workspaceId,
        "nickname" to name,
        "name" to name,
        "operationId" to UUID.randomUUID().toString().lowercase(),
        "isSupervisor" to isSupervisor,
    )
    agentId?.takeIf { it.isNotBlank() }?.let { input["agentId"] = it }
    roleId?.takeIf { it.isNotBlank() }?.let { input["roleId"] = it }
    personaPrompt?.takeIf { it.isNotBlank() }?.let { input["personaPrompt"] = it }
    // An avatar supplies both the avatar JSON and its color; the explicit color is sent only when
    // no avatar is given, because the let block yields Unit and the elvis branch is skipped.
    avatar?.let {
        input["avatar"] = it.getJsonString()
        input["color"] = it.color
    } ?: color?.takeIf { it.isNotBlank() }?.let { input["color"] = it }
    val obj = collaboration(origin, token, "space.createMember", input).asObject()
    return obj?.textAny("conversation_id", "conversationId")?.takeIf { it.isNotBlank() }
}

/**
 * Adds an existing conversation to a space under a nickname, with a fresh operation id on every
 * call.
 */
fun HostApi.collabAddMemberToSpace(
    origin: HostOrigin,
    token: String,
    spaceId: String,
    conversationId: String,
    nickname: String,
) {
    collaboration(
        origin,
        token,
        "space.addMember",
        mapOf(
            "spaceId" to spaceId,
            "conversationId" to conversationId,
            "nickname" to nickname,
            "operationId" to UUID.randomUUID().toString().lowercase(),
        ),
    )
}

/**
 * Any failure, non-object reply or blank id gives null.
 */
fun HostApi.collabResolveSession(origin: HostOrigin, token: String, memberId: String, threadId: String): String? {
    val obj = runCatching {
        collaboration(origin, token, "member.session.resolve", mapOf("memberId" to memberId, "threadId" to threadId))
    }.getOrNull()?.asObject() ?: return null
    return obj.textAny("conversationId", "conversation_id").takeIf { it.isNotBlank() }
}

/**
 * The decision and the answer are added only when non-null; the declined flag is always sent.
 */
fun HostApi.collabResolveCard(
    origin: HostOrigin,
    token: String,
    cardId: String,
    decision: String? = null,
    answer: String? = null,
    declined: Boolean = false,
) {
    collaboration(
        origin,
        token,
        "card.resolve",
        linkedMapOf<String, Any>(
            "cardId" to cardId,
            "declined" to declined,
        ).also { m ->
            decision?.let { m["decision"] = it }
            answer?.let { m["answer"] = it }
        },
    )
}

/**
 * Asks the host to cancel the member's current turn in the space; errors propagate.
 */
fun HostApi.collabCancelSpaceTurn(origin: HostOrigin, token: String, spaceId: String, memberId: String) {
    collaboration(origin, token, "space.cancelTurn", mapOf("spaceId" to spaceId, "memberId" to memberId))
}

/**
 * Any failure gives an empty view. A blank memberId is left out of the request.
 */
fun HostApi.collabMemoryView(origin: HostOrigin, token: String, spaceId: String, memberId: String? = null): CollabMemoryView {
    val input = linkedMapOf<String, Any>("spaceId" to spaceId)
    memberId?.takeIf { it.isNotBlank() }?.let { input["memberId"] = it }
    val obj = runCatching { collaboration(origin, token, "space.memory.view", input).asObject() }.getOrNull()
        ?: return CollabMemoryView()
    return CollabMemoryView(
        facts = (obj.arrAny("facts") ?: emptyList()).mapNotNull { v ->
            val o = v.asObject() ?: return@mapNotNull null
            // Facts default to scope "thread" and origin "user"; a missing id becomes 0.
            CollabMemoryFact(
                id = (o.longAny("id") ?: 0L).toInt(),
                content = o.textAny("content"),
                scope = o.textAny("scope").ifBlank { "thread" },
                origin = o.textAny("origin").ifBlank { "user" },
            )
        },
        topics = (obj.arrAny("topics") ?: emptyList()).mapNotNull { v ->
            val o = v.asObject() ?: return@mapNotNull null
            val topic = o.textAny("topic")
            if (topic.isBlank()) return@mapNotNull null
            // Topics without a topic key are skipped; the title falls back to the topic text.
            CollabMemoryTopic(
                topic = topic,
                title = o.textAny("title").ifBlank { topic },
                preview = o.textAny("preview", "summary").takeIf { it.isNotBlank() },
                content = o.textOrNull("content"),
            )
        },
    )
}

/**
 * Failures give an empty list; items without an id are skipped and the other fields get fixed
 * fallbacks.
 */
fun HostApi.collabCollectionItems(origin: HostOrigin, token: String, spaceId: String): List<CollabCollectionItem> {
    val obj = runCatching { collaboration(origin, token, "space.listCollection", mapOf("spaceId" to spaceId)).asObject() }.getOrNull()
        ?: return emptyList()
    return (obj.arrAny("items") ?: emptyList()).mapNotNull { v ->
        val o = v.asObject() ?: return@mapNotNull null
        val id = o.textAny("id")
        if (id.isBlank()) return@mapNotNull null
        CollabCollectionItem(
            id = id,
            spaceId = o.textAny("space_id", "spaceId").ifBlank { spaceId },
            creatorNickname = o.textAny("creator_nickname", "creatorNickname").ifBlank { "User" },
            kind = o.textAny("item_kind", "kind").ifBlank { "text" },
            name = o.textAny("name", "file_name").ifBlank { "未命名收藏" },
            note = o.textAny("note"),
            textContent = o.textAny("text_content", "textContent").takeIf { it.isNotBlank() },
            createdAt = o.textAny("created_at", "createdAt"),
        )
    }
}

/**
 * Returns null on any failure. Settings may sit under "config" or directly on the reply, and blank
 * values become null.
 */
fun HostApi.collabMemberConfig(origin: HostOrigin, token: String, memberId: String): CollabMemberConfig? {
    val obj = runCatching { collaboration(origin, token, "member.config.get", mapOf("memberId" to memberId)).asObject() }.getOrNull()
        ?: return null
    val config = obj.objOrNull("config") ?: obj
    return CollabMemberConfig(
        agentId = config.textAny("agent_id", "agentId").takeIf { it.isNotBlank() },
        modeId = config.textAny("mode_id", "modeId").takeIf { it.isNotBlank() },
        personaPrompt = config.textAny("persona_prompt", "personaPrompt").takeIf { it.isNotBlank() },
    )
}

/**
 * A blank workspace sends an empty input. Failures give an empty list.
 */
fun HostApi.collabTeamsList(origin: HostOrigin, token: String, workspaceId: String = ""): List<CollabTeam> {
    val input = if (workspaceId.isNotBlank()) mapOf("workspaceId" to workspaceId) else emptyMap<String, String>()
    val value = runCatching { collaboration(origin, token, "team.list", input) }.getOrNull() ?: return emptyList()
    val items = value.asArray()?.value ?: value.asObject()?.arrAny("teams", "items") ?: emptyList()
    return items.mapNotNull { item ->
        val obj = item.asObject() ?: return@mapNotNull null
        val id = obj.textAny("id", "teamId")
        val name = obj.textAny("name", "title")
        // Teams need both an id and a name to be listed.
        if (id.isBlank() || name.isBlank()) return@mapNotNull null
        CollabTeam(id, name, obj.textOrNull("summary")?.takeIf { it.isNotBlank() })
    }
}

fun mentionTokenAt(text: String, caret: Int): MentionToken? {
    // Out-of-range carets are clamped to the text bounds.
    val c = caret.coerceIn(0, text.length)
    var i = c - 1
    while (i >= 0) {
        val ch = text[i]
        // The '@' counts only at the start of the text or after whitespace, so "mail@x" gives no
        // token.
        if (ch == '@') {
            val prev = if (i > 0) text[i - 1] else ' '
            return if (prev.isWhitespace()) MentionToken(i, c, text.substring(i + 1, c)) else null
        }
        // Whitespace before any '@' means the caret is not inside a mention.
        if (ch.isWhitespace()) return null
        i--
    }
    return null
}

fun applyMention(text: String, token: MentionToken, label: String): Pair<String, Int> {
    val insertion = "@$label "
    val updated = text.substring(0, token.start) + insertion + text.substring(token.end)
    return updated to (token.start + insertion.length)
}
