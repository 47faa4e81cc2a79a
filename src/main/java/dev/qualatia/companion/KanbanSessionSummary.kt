/*
 * Holds one kanban session's summary and derives its display values from the nullable fields. Most
 * derived properties take the first trimmed, non-empty candidate in a fixed order and end in a
 * constant fallback. effectiveAgentKey feeds agentDisplayLabel and isForkSupported. The companion
 * factory builds an instance from a ConversationSummary.
 */
package dev.qualatia.companion

data class KanbanSessionSummary(
    val id: String,
    val workspaceId: String,
    val taskId: String? = null,
    val name: String? = null,
    val displayName: String? = null,
    val status: KanbanSessionStatus = KanbanSessionStatus.Todo,
    val executor: String? = null,
    val agentId: String? = null,
    val workspaceName: String? = null,
    val workspaceBranch: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
    val firstPrompt: String? = null,
    val isRunning: Boolean = false,
    val pinnedAt: String? = null,
    val model: String? = null,
    val collaboration: KanbanSessionCollaboration? = null,
) {
    /**
     * Any non-blank text counts as pinned, because the value is never parsed as a time.
     */
    val isPinned: Boolean
        get() = !pinnedAt.isNullOrBlank()

    val isArchived: Boolean
        get() = status == KanbanSessionStatus.Archived

    /**
     * True only for InReview sessions that are not running.
     */
    val completesWhenViewed: Boolean
        get() = status == KanbanSessionStatus.InReview && !isRunning

    /**
     * The order is name, then firstPrompt with whitespace runs collapsed, then displayName, then a
     * fixed fallback. For example, a blank name with firstPrompt "fix\n  bug" gives "fix bug".
     */
    val resolvedTitle: String
        get() = name?.trim()?.takeIf(String::isNotEmpty)
            ?: firstPrompt?.replace(Regex("\\s+"), " ")?.trim()?.takeIf(String::isNotEmpty)
            ?: displayName?.trim()?.takeIf(String::isNotEmpty)
            ?: "新会话"

    /**
     * Tries agentId, then executor, then model, and returns an empty string when all three are
     * missing.
     */
    val effectiveAgentKey: String
        get() = agentId?.trim()?.takeIf(String::isNotEmpty)
            ?: executor?.trim()?.takeIf(String::isNotEmpty)
            ?: model?.trim()?.takeIf(String::isNotEmpty)
            ?: ""

    /**
     * agentDisplayName is called only with a non-blank key.
     */
    val agentDisplayLabel: String
        get() = effectiveAgentKey.takeIf(String::isNotBlank)?.let(::agentDisplayName) ?: "未设置代理"

    val workspaceDisplayLabel: String
        get() = workspaceName?.trim()?.takeIf(String::isNotEmpty)
            ?: workspaceBranch?.trim()?.takeIf(String::isNotEmpty)
            ?: ""

    /**
     * The key is lowercased before the check, so "Codex" matches, and both underscore and hyphen
     * spellings are accepted.
     */
    val isForkSupported: Boolean
        get() = effectiveAgentKey.lowercase() in setOf("claude_code", "claude-code", "codex", "deepseek_harness", "deepseek-harness")

    /**
     * Joins four labelled lines with newlines and shows "-" for an empty workspace.
     */
    val sessionInfoText: String
        get() = listOf(
            "会话名称: $resolvedTitle",
            "ID: $id",
            "Agent: $agentDisplayLabel",
            "工作区: ${workspaceDisplayLabel.ifEmpty { "-" }}",
        ).joinToString("\n")

    companion object {
        // createdAt also takes updatedAt. A pinned item with a blank updatedAt gets the literal
        // "pinned", so isPinned still holds.
        fun fromConversationSummary(
            item: ConversationSummary,
            branch: String? = null,
        ): KanbanSessionSummary = KanbanSessionSummary(
            id = item.id,
            workspaceId = item.workspaceId,
            name = item.title,
            displayName = item.title,
            status = KanbanSessionStatus.fromRaw(item.status),
            executor = item.agentId,
            agentId = item.agentId,
            workspaceBranch = branch,
            createdAt = item.updatedAt,
            updatedAt = item.updatedAt,
            isRunning = item.status.equals("running", ignoreCase = true),
            pinnedAt = if (item.pinned) item.updatedAt.ifBlank { "pinned" } else null,
        )
    }
}
