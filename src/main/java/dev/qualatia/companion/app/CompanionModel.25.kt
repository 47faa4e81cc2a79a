package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dev.qualatia.companion.PendingItem
import dev.qualatia.companion.PendingKind
import dev.qualatia.companion.PermissionAllowScope
import dev.qualatia.companion.PlanTask
import dev.qualatia.companion.QuestionForm
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.app.monitor.AttentionToastKind
import dev.qualatia.companion.app.monitor.CompanionAttentionToast
import dev.qualatia.companion.app.monitor.SystemNotificationAction
import dev.qualatia.companion.app.monitor.SystemNotifier
import dev.qualatia.companion.app.monitor.TaskLiveActivityState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private var liveActivityLingerJob: Job? = null

    internal val sessions = ConcurrentHashMap<String, TimelineSession>()

    /**
     * A key, once added, suppresses later alerts for the same event.
     */
    private val notifiedEventKeys = ConcurrentHashMap.newKeySet<String>()
    internal val wasRunningByConversation = ConcurrentHashMap<String, Boolean>()
    internal val initializedConversations = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var activeLiveConversationId: String? = null
    private val liveRunStartMsByConversation = ConcurrentHashMap<String, Long>()
    private val livePeakProgressByConversation = ConcurrentHashMap<String, Float>()
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    fun sendToastQuickReply(toast: CompanionAttentionToast, text: String) {
        val content = text.trim()
        // Blank input is ignored and the toast stays open.
        if (content.isEmpty()) return
        when (val kind = toast.kind) {
            is AttentionToastKind.Question -> {
                respondToastQuestion(toast.conversationId, kind.question, null, content)
            }
            is AttentionToastKind.Permission -> {
                // A quick reply to a permission prompt first grants it, once if possible or else
                // with the first listed option, and then sends the text as a new message.
                val allowOption = kind.prompt.resolveAllowOption(PermissionAllowScope.Once)
                    ?: kind.prompt.options.firstOrNull()
                if (allowOption != null) {
                    respondPermission(
                        toast.conversationId,
                        kind.prompt.id,
                        allowOption.id,
                    )
                }
                dismissAttentionToast()
                send(toast.conversationId, content)
            }
            else -> {
                dismissAttentionToast()
                send(toast.conversationId, content)
            }
        }
    }

    fun handleSystemNotificationAction(
        actionKind: String,
        conversationId: String,
        targetId: String,
        optionId: String,
    ) {
        // Actions without a conversation are dropped. Unknown action kinds fall through to opening
        // the conversation.
        if (conversationId.isBlank()) return
        when (actionKind) {
            "perm_allow",
            "perm_reject",
            -> {
                if (targetId.isNotBlank()) {
                    respondPermission(
                        conversationId,
                        targetId,
                        optionId.ifBlank { null },
                    )
                    dismissAttentionToast()
                }
            }
            "question_confirm" -> {
                val session = sessions[conversationId]
                val question = session?.pendingQuestion
                if (question != null) {
                    // The notification button confirms with the first option of the first
                    // question. If there is no option, it answers with the free text "Yes".
                    val firstQuestion = QuestionForm.questions(question).firstOrNull()
                    val choice = firstQuestion?.options?.firstOrNull()
                    val fallback = if (choice == null) "Yes" else null
                    respondToastQuestion(conversationId, question, choice, fallback)
                } else if (targetId.isNotBlank()) {
                    approve(
                        PendingItem(conversationId, "", PendingKind.Question, targetId, "", "", emptyList(), ""),
                        optionId.ifBlank { "Yes" },
                    )
                }
            }
            "question_reject" -> {
                if (targetId.isNotBlank()) {
                    respondQuestionContent(conversationId, targetId, null)
                    dismissAttentionToast()
                }
            }
            else -> openConversation(conversationId)
        }
    }

    internal fun syncSessionAttentionAndLiveActivity(session: TimelineSession, isFirstSnapshot: Boolean = false) {
        val conversationId = session.conversationId
        if (conversationId.isBlank()) return
        // Snapshot the session fields under its lock; missing names fall back to the conversation list.
        val (inFlightActive, pendingPair, snapshot) = synchronized(session) {
            val active = session.inFlightTurnId != null
            val permissionPrompt = session.permissionPrompt
            val questionPrompt = session.pendingQuestion
            // The lists are copied under the lock so the work below reads a fixed view, even if
            // the session changes.
            val plan = session.planTasks.toList()
            val rowList = session.rows.toList()
            val title =
                session.title.ifBlank {
                    _state.value.conversations.firstOrNull { it.id == conversationId }?.title.orEmpty()
                }.ifBlank { "未命名对话" }
            val workspace =
                session.workspaceId.ifBlank {
                    _state.value.conversations.firstOrNull { it.id == conversationId }?.workspaceId.orEmpty()
                }
            val agent =
                session.agentId.ifBlank {
                    _state.value.conversations.firstOrNull { it.id == conversationId }?.agentId.orEmpty()
                }
            Triple(active, permissionPrompt to questionPrompt, Triple(plan, rowList, Triple(title, workspace, agent)))
        }
        val (pendingApproval, pendingQuestion) = pendingPair
        val (plan, rows, names) = snapshot
        val (title, workspace, agent) = names

        val workspaceName = resolveProjectName(workspace)
        // put returns the prior value, so a conversation seen for the first time counts as not
        // running. The completion alert below fires only on a true-to-false change.
        val previous = wasRunningByConversation.put(conversationId, inFlightActive) ?: false
        initializedConversations += conversationId

        if (pendingApproval != null) {
            val key = "perm:$conversationId:${pendingApproval.id}"
            // add returns false when the key is already present, so each permission prompt id
            // alerts and toasts only once, however often the session syncs.
            if (notifiedEventKeys.add(key)) {
                val intent =
                    pendingApproval.command
                        ?: pendingApproval.displaySubtitle
                        ?: pendingApproval.displayHeading
                val allowOnce = pendingApproval.resolveAllowOption(PermissionAllowScope.Once)
                val allowSession = pendingApproval.resolveAllowOption(PermissionAllowScope.Session)
                val rejectOption = pendingApproval.rejectOption
                val actions =
                    buildList {
                        if (allowOnce != null) {
                            add(
                                SystemNotificationAction(
                                    label = "允许本次",
                                    kind = "perm_allow",
                                    conversationId = conversationId,
                                    targetId = pendingApproval.id,
                                    optionId = allowOnce.id,
                                ),
                            )
                        }
                        // The session option is skipped when it resolves to the same id as the
                        // once option, so the notification never shows two buttons that do the
                        // same thing.
                        if (allowSession != null && allowSession.id != allowOnce?.id) {
                            add(
                                SystemNotificationAction(
                                    label = "本会话允许",
                                    kind = "perm_allow",
                                    conversationId = conversationId,
                                    targetId = pendingApproval.id,
                                    optionId = allowSession.id,
                                ),
                            )
                        }
                        if (rejectOption != null) {
                            add(
                                SystemNotificationAction(
                                    label = "拒绝",
                                    kind = "perm_reject",
                                    conversationId = conversationId,
                                    targetId = pendingApproval.id,
                                    optionId = rejectOption.id,
                                ),
                            )
                        }
                    }
                notifyAlertIfAllowed(
                    key,
                    "$workspaceName：需要批准操作权限",
                    "$title · $intent",
                    conversationId,
                    actions = actions,
                )
                presentAttentionToast(
                    CompanionAttentionToast(
                        key = key,
                        conversationId = conversationId,
                        workspaceId = workspace,
                        agentId = agent,
                        projectName = workspaceName,
                        headline = "$workspaceName：需要批准操作权限",
                        body = "$title · $intent",
                        kind = AttentionToastKind.Permission(pendingApproval),
                    ),
                )
            }
        }

        if (pendingQuestion != null) {
            val key = "question:$conversationId:${pendingQuestion.id}"
            if (notifiedEventKeys.add(key)) {
                val prompt = pendingQuestion.prompt.ifBlank { "Agent 需要你确认下一步方案" }
                notifyAlertIfAllowed(
                    key,
                    "$workspaceName：等待你的回答",
                    "$title · $prompt",
                    conversationId,
                    actions = listOf(
                        SystemNotificationAction(
                            label = "批准执行",
                            kind = "question_confirm",
                            conversationId = conversationId,
                            targetId = pendingQuestion.id,
                            optionId = "Yes",
                        ),
                        SystemNotificationAction(
                            label = "拒绝",
                            kind = "question_reject",
                            conversationId = conversationId,
                            targetId = pendingQuestion.id,
                            optionId = "",
                        ),
                    ),
                )
                presentAttentionToast(
                    CompanionAttentionToast(
                        key = key,
                        conversationId = conversationId,
                        workspaceId = workspace,
                        agentId = agent,
                        projectName = workspaceName,
                        headline = "$workspaceName：等待你的回答",
                        body = "$title · $prompt",
                        kind = AttentionToastKind.Question(pendingQuestion),
                    ),
                )
            }
        }

        // A first snapshot is skipped so that loading a conversation that has already finished
        // does not announce it as just completed.
        if (!isFirstSnapshot && previous && !inFlightActive && pendingApproval == null && pendingQuestion == null) {
            val lastRow = rows.lastOrNull()
            // The key includes lastSequence and the row count, so a later run that ends in the
            // same conversation gets a fresh key and alerts again. A repeated sync of the same end
            // state does not.
            val key = "done:$conversationId:${session.lastSequence}:${rows.size}"
            if (notifiedEventKeys.add(key)) {
                if (lastRow?.kind == "turn_failed") {
                    val body = lastRow.body.ifBlank { title }
                    notifyAlertIfAllowed(key, "$workspaceName · 会话执行异常", body, conversationId)
                    presentAttentionToast(
                        CompanionAttentionToast(
                            key = key,
                            conversationId = conversationId,
                            workspaceId = workspace,
                            agentId = agent,
                            projectName = workspaceName,
                            headline = "$workspaceName：会话执行异常",
                            body = body,
                            kind = AttentionToastKind.Failed(body),
                        ),
                    )
                    finishLiveActivity(conversationId, failedMessage = body)
                } else {
                    val body = "会话已完成"
                    notifyAlertIfAllowed(key, "$workspaceName · $body", title, conversationId)
                    presentAttentionToast(
                        CompanionAttentionToast(
                            key = key,
                            conversationId = conversationId,
                            workspaceId = workspace,
                            agentId = agent,
                            projectName = workspaceName,
                            headline = "$workspaceName：$body",
                            body = title,
                            kind = AttentionToastKind.Completed,
                        ),
                    )
                    finishLiveActivity(conversationId, failedMessage = null)
                }
            }
        }

        val plannedTasks = plan
        val completedTasks = plannedTasks.count { it.status == PlanTask.Status.Completed }
        // An empty plan, or one with every task completed, does not count as active.
        val planActive = plannedTasks.isNotEmpty() && completedTasks < plannedTasks.size
        val blockedByPermission = pendingApproval != null
        val blockedByQuestion = pendingQuestion != null
        val blockedByHuman = blockedByPermission || blockedByQuestion

        if (inFlightActive || planActive || blockedByHuman) {
            // A new active sync cancels any pending linger, so a run that resumes is not cleared
            // by the end of a previous one.
            liveActivityLingerJob?.cancel()
            liveActivityLingerJob = null
            // Only one conversation holds the live activity. The most recent active sync takes it
            // over.
            activeLiveConversationId = conversationId
            val runStartedAt =
                liveRunStartMsByConversation.getOrPut(conversationId) { System.currentTimeMillis() }
            val latestTool = rows.lastOrNull { it.kind == "tool" }
            val toolCount = rows.count { it.kind == "tool" }
            val hasThinking = rows.any { it.kind == "reasoning" && it.body.isNotBlank() }
            // Assistant output counts only when it is the last row.
            val hasAssistantOutput = rows.lastOrNull()?.kind == "assistant"
            val approvalSummary =
                pendingApproval?.let { it.command ?: it.displaySubtitle ?: it.displayHeading }
                    ?: pendingQuestion?.prompt?.takeIf { it.isNotBlank() }
            val resolvedStage =
                resolveHumanStage(
                    tasks = plannedTasks,
                    completed = completedTasks,
                    planActive = planActive,
                    latestToolName = latestTool?.toolName?.let { name -> name.ifBlank { latestTool.title } },
                    stepCount = toolCount,
                    hasThinking = hasThinking,
                    hasTextOutput = hasAssistantOutput,
                    hasPendingApproval = blockedByHuman,
                    approvalSummary = approvalSummary,
                )
            // Outside a plan, progress only moves forward. It starts from 0.12, and with a stored
            // peak of 0.4 and a stage of 0.3 the bar stays at 0.4.
            val peak =
                maxOf(
                    livePeakProgressByConversation[conversationId] ?: 0.12f,
                    resolvedStage.progress,
                )
            livePeakProgressByConversation[conversationId] = peak
            // An active plan reports its stage progress directly, so it can drop. Either value is
            // clamped so the bar never shows empty or full while running: 0.99 shows as 0.96 and
            // 0.05 as 0.1.
            val progressFraction =
                when {
                    planActive -> resolvedStage.progress
                    else -> peak
                }.coerceIn(0.1f, 0.96f)
            val liveState =
                TaskLiveActivityState(
                    conversationId = conversationId,
                    agentName = workspaceName,
                    agentTitle = title,
                    phase = resolvedStage.phase,
                    stageTitle = resolvedStage.stageTitle,
                    stageSubtitle = resolvedStage.stageSubtitle,
                    progressFraction = progressFraction,
                    completedTasks = if (planActive) completedTasks else 0,
                    totalTasks = if (planActive) plannedTasks.size else 0,
                    toolCount = maxOf(toolCount, completedTasks),
                    isActive = inFlightActive || blockedByHuman,
                    startedAtMillis = runStartedAt,
                )
            // The state instance is kept when the live state is unchanged.
            _state.update { if (it.liveActivity == liveState) it else it.copy(liveActivity = liveState) }
            SystemNotifier.notifyLiveTaskProgress(getApplication(), liveState)
            syncSystemIslandOverlay()
        } else if (activeLiveConversationId == conversationId && liveActivityLingerJob == null) {
            // 兜底：会话已停止且无待处理项时，确保灵动岛不残留
            finishLiveActivity(conversationId, failedMessage = null)
        }
    }

}
