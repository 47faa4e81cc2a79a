// Part of the desktop host stand-in (DesktopHostStub): usage statistics and agent plan usage,
// counted from the tokens of its own conversations' turns.
package dev.qualatia.stubs

import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONObject

internal fun HostConversations.usageStatistics(args: JSONObject): JSONObject {
    val projectId = args.str("projectId")
    val now = System.currentTimeMillis()
    val since = when (args.optString("dateRange")) {
        "7d" -> now - 7 * 86_400_000L
        "30d" -> now - 30 * 86_400_000L
        else -> 0L
    }
    val records = conversations.values.filter { projectId == null || it.workspace.projectId == projectId }
        .flatMap { c -> c.usage.filter { it.at >= since }.map { c to it } }

    fun tokens(list: List<Pair<HostConversations.Conversation, HostConversations.Usage>>) = json("protocol" to json(
        "inputTokens" to list.sumOf { it.second.input }, "outputTokens" to list.sumOf { it.second.output },
        "totalTokens" to list.sumOf { it.second.input + it.second.output }))

    fun grouped(keyName: String, key: (Pair<HostConversations.Conversation, HostConversations.Usage>) -> String, extra: (String) -> Pair<String, Any?>? = { null }) =
        records.groupBy(key).map { (value, list) ->
            json(keyName to value, "sessionCount" to list.map { it.first }.distinct().size, "tokens" to tokens(list)).apply {
                extra(value)?.let { (k, v) -> put(k, v) }
            }
        }

    return json(
        "scope" to args.optString("scope"), "projectId" to projectId,
        "projectName" to (projects.firstOrNull { it.id == projectId }?.name ?: "All projects"),
        "totalSessions" to records.map { it.first }.distinct().size, "totalTokens" to tokens(records),
        "sessions" to records.groupBy { it.first }.map { (c, list) ->
            json("sessionId" to c.id, "workspaceId" to c.workspace.id, "folder" to c.workspace.name, "agentId" to c.agentId,
                "timestamp" to list.maxOf { it.second.at }, "model" to list.last().second.model, "tokens" to tokens(list),
                "summary" to c.title, "turns" to list.size)
        },
        "dailyUsage" to records.groupBy { Instant.ofEpochMilli(it.second.at).atZone(ZoneOffset.UTC).toLocalDate().toString() }.map { (date, list) ->
            json("date" to date, "sessions" to list.map { it.first }.distinct().size, "tokens" to tokens(list),
                "modelsUsed" to list.map { it.second.model }.distinct(), "turns" to list.size)
        },
        "byModel" to grouped("model", { it.second.model }),
        "byFolder" to grouped("workspaceId", { it.first.workspace.id }) { id -> "folder" to workspaces.firstOrNull { it.id == id }?.name },
        "byAgent" to grouped("agentId", { it.second.agentId }),
        "lastUpdated" to now,
    )
}

internal fun HostConversations.planUsage(agentId: String): JSONObject {
    if (HostConversations.AGENTS.none { it.first == agentId }) return json("type" to "UNAVAILABLE", "reason" to "UNSUPPORTED_AGENT")
    val window = windowUsage(agentId)
    return json("type" to "OK", "usage" to json("planType" to "local", "windows" to listOf(json(
        "id" to "5h", "usedPercent" to window.sumOf { it.input + it.output } * 100.0 / planTokenLimit, "windowMinutes" to 300,
        "resetsAtMs" to window.minOfOrNull { it.at }?.plus(HostConversations.WINDOW_MS)))))
}
