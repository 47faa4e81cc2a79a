/*
 * Bundles one conversation's state into a single immutable value: timeline rows and items, plan
 * tasks, file changes, pending prompts, queued input, usage, rate limits, session modes, config
 * and commands.
 */
package dev.qualatia.companion

/**
 * If isThinkingOrRunning is omitted, it is true when inFlightTurnId is non-null, such as "t1", and
 * false for null. Because it is a constructor default, copy() with a new inFlightTurnId keeps the
 * old flag.
 */
data class ConversationView(
    val conversationId: String,
    val title: String,
    val agentId: String,
    val workspaceId: String,
    val rows: List<TimelineRow>,
    val items: List<TimelineItem> = emptyList(),
    val planTasks: List<PlanTask> = emptyList(),
    val fileChanges: List<FileChangeItem> = emptyList(),
    val permissionPrompt: PermissionPrompt? = null,
    val pendingQuestion: PendingQuestion? = null,
    val queued: List<QueuedInput>,
    val inFlightTurnId: String?,
    val isThinkingOrRunning: Boolean = inFlightTurnId != null,
    val canSteer: Boolean,
    val steeringKnown: Boolean = false,
    val rateLimit: RateLimitBanner? = null,
    val lastSequence: Long,
    val usageLabel: String?,
    val planLines: List<String>,
    val fileChangeLabel: String?,
    val additions: Long = 0,
    val deletions: Long = 0,
    val currentModeId: String = "",
    val sessionModes: List<SessionMode> = emptyList(),
    val sessionConfig: List<SessionConfigOption> = emptyList(),
    val notices: List<SessionNotice> = emptyList(),
    val availableCommands: List<ComposerToken> = emptyList(),
    val skillCommands: List<ComposerToken> = emptyList(),
)
