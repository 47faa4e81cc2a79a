/*
 * Holds mutable state for one conversation and turns it into an immutable ConversationView.
 * beginOptimisticSend puts a placeholder user row with a "local:" id and a 15 second working
 * window in place before any real turn appears, and clearOptimisticSend takes that placeholder
 * away. snapshot builds items through TimelineBuilder and copies every list with toList, so later
 * changes to the session do not reach a view already handed out.
 */
package dev.qualatia.companion

class TimelineSession {
    var conversationId: String = ""
    var title: String = ""
    var agentId: String = ""
    var workspaceId: String = ""
    var agentStatus: String = ""
    /**
     * Non-null means a turn is running; snapshot treats that as working whatever the optimistic
     * deadline says.
     */
    var inFlightTurnId: String? = null
    var canSteer: Boolean = false
    var steeringKnown: Boolean = false
    var lastSequence: Long = 0
    var currentModeId: String = ""
    var usageLabel: String? = null
    var rateLimit: RateLimitBanner? = null
    var fileChangeLabel: String? = null
    var additions: Long = 0
    var deletions: Long = 0
    var pendingQuestion: PendingQuestion? = null
    var permissionPrompt: PermissionPrompt? = null
    var optimisticUserText: String? = null
    var optimisticBaselineUserCount: Int = 0
    /**
     * Epoch-millisecond deadline for the optimistic working state; 0 means none.
     */
    var optimisticThinkingUntilMs: Long = 0L
    val planLines: MutableList<String> = mutableListOf()
    val planTasks: MutableList<PlanTask> = mutableListOf()
    val fileChanges: MutableList<FileChangeItem> = mutableListOf()
    val rows: MutableList<TimelineRow> = mutableListOf()
    val queued: MutableList<QueuedInput> = mutableListOf()
    val sessionModes: MutableList<SessionMode> = mutableListOf()
    val sessionConfig: MutableList<SessionConfigOption> = mutableListOf()
    val notices: MutableList<SessionNotice> = mutableListOf()
    val availableCommands: MutableList<ComposerToken> = mutableListOf()
    val skillCommands: MutableList<ComposerToken> = mutableListOf()

    /**
     * Blank or whitespace-only text is ignored. The baseline counts user rows with "tx:user:" ids
     * at send time. Old "end:" notices and rows are dropped, along with any earlier "local:" row,
     * so only one placeholder exists. The row keeps the untrimmed text, while optimisticUserText
     * holds the trimmed copy. Example: nowMs 1000 gives row id "local:1000" and a deadline of
     * 16000.
     */
    fun beginOptimisticSend(text: String, nowMs: Long = System.currentTimeMillis()) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        optimisticUserText = trimmed
        optimisticBaselineUserCount = rows.count { it.kind == "user" && it.id.startsWith("tx:user:") }
        optimisticThinkingUntilMs = nowMs + 15_000L
        notices.removeAll { it.id.startsWith("end:") }
        rows.removeAll { it.id.startsWith("end:") || it.id.startsWith("local:") }
        rows += TimelineRow(
            "local:$nowMs",
            "user",
            "",
            text,
            TimelineTone.Quiet,
        )
    }

    /**
     * Leaves optimisticBaselineUserCount untouched; only the text, the deadline and the "local:"
     * rows are reset.
     */
    fun clearOptimisticSend() {
        optimisticUserText = null
        optimisticThinkingUntilMs = 0L
        rows.removeAll { it.id.startsWith("local:") }
    }

    fun snapshot(nowMs: Long = System.currentTimeMillis()): ConversationView {
        val items = TimelineBuilder.buildItems(this)
        // Strict comparison: with a deadline of 16000 and no turn in flight, a snapshot at 10000
        // is working and one at 16000 is not.
        val working = inFlightTurnId != null || optimisticThinkingUntilMs > nowMs
        // A blank title falls back to a fixed label.
        return ConversationView(
            conversationId = conversationId,
            title = title.ifBlank { "会话" },
            agentId = agentId,
            workspaceId = workspaceId,
            rows = rows.toList(),
            items = items,
            planTasks = planTasks.toList(),
            fileChanges = fileChanges.toList(),
            permissionPrompt = permissionPrompt,
            pendingQuestion = pendingQuestion,
            queued = queued.toList(),
            inFlightTurnId = inFlightTurnId,
            isThinkingOrRunning = working,
            canSteer = canSteer,
            steeringKnown = steeringKnown,
            rateLimit = rateLimit,
            lastSequence = lastSequence,
            usageLabel = usageLabel,
            planLines = planLines.toList(),
            fileChangeLabel = fileChangeLabel,
            additions = additions,
            deletions = deletions,
            currentModeId = currentModeId,
            sessionModes = sessionModes.toList(),
            sessionConfig = sessionConfig.toList(),
            notices = notices.toList(),
            availableCommands = availableCommands.toList(),
            skillCommands = skillCommands.toList()
        )
    }
}
