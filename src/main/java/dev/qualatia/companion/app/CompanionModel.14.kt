package dev.qualatia.companion.app

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.KanbanSessionStatus
import dev.qualatia.companion.PendingItem
import dev.qualatia.companion.TimelineSession
import dev.qualatia.remote.v1.JsonValue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds per-conversation sessions and publishes UiState; every write to the host first checks
 * connection.allowsWrites and quietly does nothing when it is false.
 */
class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)

    private val sessions = ConcurrentHashMap<String, TimelineSession>()

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    @Volatile private var boostPollingUntil: Long = 0L

    fun setManualSessionStatus(sessionId: String, status: KanbanSessionStatus) {
        if (!_state.value.connection.allowsWrites) return
        // The local mark is saved and published before the host call and is kept if that call
        // fails; only the failure is passed to fail.
        val updated = _state.value.manuallyCompletedSessionIds.toMutableSet()
        if (status == KanbanSessionStatus.Done) updated.add(sessionId) else updated.remove(sessionId)
        prefs.edit().putStringSet("qualatia.manuallyCompletedSessionIDs", updated).apply()
        _state.update { it.copy(manuallyCompletedSessionIds = updated) }
        viewModelScope.launch {
            runCatching { mutateKanbanSessionStatus(sessionId, status) }
                .onFailure(::fail)
        }
    }

    private fun unmarkManuallyCompleted(sessionId: String) {
        // Returning early skips a preferences write and a state update when nothing changes.
        if (!_state.value.manuallyCompletedSessionIds.contains(sessionId)) return
        val updated = _state.value.manuallyCompletedSessionIds - sessionId
        prefs.edit().putStringSet("qualatia.manuallyCompletedSessionIDs", updated).apply()
        _state.update { it.copy(manuallyCompletedSessionIds = updated) }
    }

    fun updateCollabUnreadCount(count: Int) {
        // Negative counts become 0; an unchanged count builds no new state.
        val clamped = count.coerceAtLeast(0)
        if (_state.value.collabUnreadCount == clamped) return
        _state.update { it.copy(collabUnreadCount = clamped) }
    }

    fun cancelQueuedInput(conversationId: String, inputId: String, revision: Long) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                val (host, token) = live()
                withContext(Dispatchers.IO) {
                    cancelQueuedInputOnHost(host, token, conversationId, inputId, revision)
                }
                // The local queue is pruned only after the host accepted the cancel; on failure it
                // stays as it was.
                sessions[conversationId]?.queued?.removeAll { it.id == inputId }
                sessions[conversationId]?.also { publishTimeline(it) }
            }.onFailure(::fail)
        }
    }

    fun preferWorkspace(conversationId: String, workspaceId: String) {
        // Blank ids and unknown conversations are ignored.
        if (workspaceId.isBlank()) return
        sessions[conversationId]?.workspaceId = workspaceId
        sessions[conversationId]?.also { publishTimeline(it) }
    }

    fun cancel(conversationId: String) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                val (host, token) = live()
                withContext(Dispatchers.IO) {
                    cancelOnHost(host, token, conversationId)
                }
            }.onFailure(::fail)
        }
    }

    fun retryInterrupted(conversationId: String) {
        // Unknown conversations are ignored; otherwise a fixed follow-up text is sent.
        val session = sessions[conversationId] ?: return
        send(conversationId, "继续")
        session.agentId
    }

    fun approve(item: PendingItem, optionId: String) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                // Set before the host call, so polling stays boosted for 30 s even if it fails,
                // e.g. 1_000 ms becomes 31_000 ms.
                boostPollingUntil = System.currentTimeMillis() + 30_000L
                val (host, token) = live()
                withContext(Dispatchers.IO) {
                    approveOnHost(item, host, token, optionId)
                }
                syncConversationTimeline(item.conversationId)
            }.onFailure(::fail)
        }
    }

    fun respondPermission(
        conversationId: String,
        permissionId: String,
        optionId: String?,
        cancelled: Boolean = false,
        onDone: () -> Unit = {},
    ) {
        // onDone still runs when writes are blocked, so a waiting caller is released.
        if (!_state.value.connection.allowsWrites) { onDone(); return }
        viewModelScope.launch {
            respondPermissionRequest(
                { boostPollingUntil = it }, conversationId, permissionId, optionId, cancelled, onDone,
            )
        }
    }

    fun respondQuestionContent(
        conversationId: String,
        questionId: String,
        content: JsonValue?,
        onDone: () -> Unit = {},
    ) {
        if (!_state.value.connection.allowsWrites) { onDone(); return }
        viewModelScope.launch {
            respondQuestionContentRequest(
                { boostPollingUntil = it }, conversationId, questionId, content, onDone,
            )
        }
    }

}
