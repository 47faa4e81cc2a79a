package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.PendingQuestion
import dev.qualatia.companion.QuestionAnswer
import dev.qualatia.companion.QuestionChoice
import dev.qualatia.companion.QuestionForm
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.app.monitor.AttentionToastKind
import dev.qualatia.companion.app.monitor.CompanionAttentionToast
import dev.qualatia.companion.app.monitor.SystemNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

class CompanionModel(application: Application) : AndroidViewModel(application) {
    val api = HostApi()

    /** One reconciled timeline per conversation. */
    private val sessions = ConcurrentHashMap<String, TimelineSession>()
    /** Conversation IDs already represented in this inbox snapshot. */
    private val knownConversationIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * 记录哪些新会话 ID 是本机新建的。它们排除在新会话通知之外，
     * 避免手机自己创建的会话出现“已创建”噪音。
     */
    private val locallyCreatedConversationIds = ConcurrentHashMap.newKeySet<String>()
    /** Event keys already notified, so a repeated load does not alert twice. */
    private val notifiedEventKeys = ConcurrentHashMap.newKeySet<String>()
    /** Conversations whose first timeline snapshot has already been handled. */
    private val initializedConversations = ConcurrentHashMap.newKeySet<String>()

    val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    @Volatile
    private var activeLiveConversationId: String? = null
    /** 首次加载的会话列表只用于登记已知会话，不触发新会话通知。 */
    @Volatile
    private var didSeedKnownConversations = false

    private var liveActivityLingerJob: Job? = null

    private suspend fun loadConversations(silent: Boolean = false) {
        if (!silent) _state.update { it.copy(conversationsLoading = true) }
        try {
            val (origin, token) = live()
            val listed = withContext(Dispatchers.IO) {
                api.listRecent(origin, token, _state.value.sinceDays, null)
            }
            // A blank agent ID from the host is filled first from the session, then from the
            // previously published list, and stays empty if neither has one.
            val conversations = listed.map { summary ->
                if (summary.agentId.isBlank()) {
                    // The host may leave the agent blank; keep the one already known locally.
                    val sessionAgentId = sessions[summary.id]?.agentId.orEmpty()
                    val agentId = sessionAgentId.ifBlank {
                        _state.value.conversations
                            .firstOrNull { it.id == summary.id }
                            ?.agentId
                            .orEmpty()
                    }
                    summary.copy(agentId = agentId)
                } else {
                    summary
                }
            }
            _state.update { it.copy(conversations = conversations, conversationsLoading = false, conversationsError = null) }

            // The first list only seeds the known IDs, so conversations that already exist at
            // startup never raise a "new conversation" alert.
            if (!didSeedKnownConversations) {
                knownConversationIds.addAll(conversations.map { it.id })
                didSeedKnownConversations = true
            } else {
                for (summary in conversations) {
                    // Set.add both tests and records the ID, so an ID counts as new only on the
                    // first later load that lists it.
                    val isNewRemote = knownConversationIds.add(summary.id)
                    // Locally created IDs are still recorded as known above; they are skipped only
                    // for the alert.
                    if (!isNewRemote || summary.id in locallyCreatedConversationIds) continue
                    val key = "new_conv:${summary.id}"
                    // The key is claimed before alerting, so a repeated load or a second caller
                    // cannot alert twice for one conversation.
                    if (!notifiedEventKeys.add(key)) continue
                    val projName = resolveProjectName(summary.workspaceId)
                    val preview = summary.title.ifBlank { "新对话已创建，点击查看" }
                    notifyAlertIfAllowed(key, "$projName · 新会话已创建", preview, summary.id)
                    presentAttentionToast(CompanionAttentionToast(
                        dedupeKey = key,
                        conversationId = summary.id,
                        workspaceId = summary.workspaceId,
                        agentId = summary.agentId,
                        agentLabel = projName,
                        title = "$projName：新会话已创建",
                        message = preview,
                        kind = AttentionToastKind.Created,
                    ))
                }
            }
            // A fixed reference to the list is handed to the background job, so it walks exactly
            // the list published above.
            val conversationSnapshot = conversations
            viewModelScope.launch(Dispatchers.IO) {
                conversationSnapshot.forEach { summary ->
                    sessions[summary.id]?.captureOwnerResumeReference(force = false)
                }
            }
        } catch (throwable: Throwable) {
            // The spinner is cleared on failure, but conversationsError is left alone; the caller
            // receives the rethrown error.
            _state.update { it.copy(conversationsLoading = false) }
            throw throwable
        }
    }

    /** Publish a reconciled timeline if it is the open conversation, then refresh attention and inbox. */
    internal fun publishTimeline(session: TimelineSession) {
        if (currentObservedConversationId() == session.conversationId) {
            // The snapshot is taken under the session lock so it is not read mid-reconcile.
            val view = synchronized(session) { session.snapshot() }
            // The current state is returned unchanged when the view is equal, so no copy is built.
            _state.update { if (it.timeline == view) it else it.copy(timeline = view) }
        }
        // A conversation counts as first-snapshot until its ID appears in
        // initializedConversations.
        syncSessionAttentionAndLiveActivity(session, isFirstSnapshot = session.conversationId !in initializedConversations)
        rebuildInbox()
    }

    /** 根据 workspaceId 查找项目名称，用于通知文案。 */
    private fun resolveProjectName(workspaceId: String?): String {
        // Any missing link (no catalog, no matching workspace, no project, or a blank name) yields
        // the same fixed fallback label.
        val catalog = _state.value.catalog ?: return "Dimo"
        val workspace = catalog.workspaces.firstOrNull { it.id == workspaceId } ?: return "Dimo"
        return catalog.projects.firstOrNull { it.id == workspace.projectId }?.name?.takeIf { it.isNotBlank() } ?: "Dimo"
    }

    // ─── System island toast（状态 dismiss，覆盖层由 UiState 驱动）─────────────

    /** dismiss 系统岛。 */
    fun dismissAttentionToast() {
        _state.update { it.copy(attentionToast = null, attentionToastError = null) }
        syncSystemIslandOverlay()
    }

    /** dismiss 实时任务进度岛，并撤销持久进度通知。 */
    fun dismissLiveActivityOverlay() {
        // Cancelling the linger job first stops it from acting after the overlay is cleared.
        liveActivityLingerJob?.cancel()
        liveActivityLingerJob = null
        activeLiveConversationId = null
        SystemNotifier.cancelLiveTaskProgress(getApplication<Application>())
        _state.update { it.copy(liveActivity = null) }
        syncSystemIslandOverlay()
    }

    private fun presentAttentionToast(toast: CompanionAttentionToast) {
        _state.update { it.copy(attentionToast = toast, attentionToastError = null) }
        syncSystemIslandOverlay()
    }

    // ─── 系统岛内响应（respond + dismiss 一步完成）─────────────────────────────

    /** 从系统岛响应权限：调网关 + dismiss 岛。 */
    fun respondToastPermission(conversationId: String, permissionId: String, optionId: String) {
        // The responding flag is shown on the island before the request starts, and the toast is
        // cleared in the completion callback.
        _state.update { it.copy(attentionToastResponding = true, attentionToastError = null) }
        syncSystemIslandOverlay()
        respondPermission(conversationId, permissionId, optionId) {
            _state.update { it.copy(attentionToast = null, attentionToastResponding = false, attentionToastError = null) }
            syncSystemIslandOverlay()
        }
    }

    /** 从系统岛响应提问：调网关 + dismiss 岛。 */
    fun respondToastQuestion(
        conversationId: String,
        question: PendingQuestion,
        choice: QuestionChoice?,
        fallbackText: String?,
    ) {
        _state.update { it.copy(attentionToastResponding = true, attentionToastError = null) }
        syncSystemIslandOverlay()
        val formQuestions = QuestionForm.questions(question)
        // A picked choice wins over fallback text. The answer is attached only to the first form
        // question, and a form with no questions gives an empty answer map. With neither input,
        // content is null.
        val content = when {
            choice != null -> QuestionForm.content(question, formQuestions, formQuestions.firstOrNull()?.let {
                mapOf(it.id to QuestionAnswer(listOf(choice.value), ""))
            }.orEmpty())
            !fallbackText.isNullOrBlank() -> QuestionForm.content(question, formQuestions, formQuestions.firstOrNull()?.let {
                mapOf(it.id to QuestionAnswer(emptyList(), fallbackText))
            }.orEmpty())
            else -> null
        }
        respondQuestionContent(conversationId, question.id, content) {
            _state.update { it.copy(attentionToast = null, attentionToastResponding = false, attentionToastError = null) }
            syncSystemIslandOverlay()
        }
    }
}
