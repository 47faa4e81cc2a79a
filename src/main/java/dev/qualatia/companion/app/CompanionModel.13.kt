package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.TimelineSession
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    private val sessions = ConcurrentHashMap<String, TimelineSession>()
    // Bumped after a send to keep polling aggressive for a while.
    @Volatile
    private var boostPollingUntil = 0L

    fun setConversationStatus(conversationId: String, status: String) {
        // Without write access the call is silently dropped.
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    conversationStatusUpdate(origin, token, conversationId, status)
                }
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun dismissSessionNotice(conversationId: String, noticeId: String) {
        // If there is no session for this conversation, nothing is removed or published.
        sessions[conversationId]?.notices?.removeAll { it.id == noticeId }
        sessions[conversationId]?.let(::publishTimeline)
    }

    fun createWorkspace(projectId: String, name: String, branch: String?, onCreated: (String) -> Unit) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                val workspace = withContext(Dispatchers.IO) {
                    createWorkspaceOnHost(getApplication<Application>(), origin, token, projectId, name, branch)
                }
                // onCreated runs only after the catalog is refetched; if creation or refetch
                // throws, the callback is never invoked.
                fetchCatalog()
                onCreated(workspace.id)
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun send(conversationId: String, text: String) {
        if (!_state.value.connection.allowsWrites || text.isBlank()) return
        unmarkManuallyCompleted(conversationId)
        val summary = selectedConversation(conversationId)
        val session = sessions.getOrPut(conversationId) {
            TimelineSession().apply {
                this.conversationId = conversationId
                title = summary?.title ?: ""
                agentId = summary?.agentId ?: ""
                workspaceId = summary?.workspaceId ?: ""
            }
        }
        // Backfill metadata missing on an existing session and pick the agent
        // to resume with. Existing values are kept; optimistic text is only
        // added after they are final.
        val resumeAgent: String
        // The session may already be in the map and shared, so the backfill, agent choice and
        // optimistic text happen under one lock and are seen together.
        synchronized(session) {
            if (session.agentId.isBlank()) session.agentId = summary?.agentId ?: ""
            if (session.workspaceId.isBlank()) session.workspaceId = summary?.workspaceId ?: ""
            // The agent is chosen in this order: the session's own agent, the first usable catalog
            // agent, any catalog agent, then "claude_code". It is written back so later sends
            // reuse it.
            resumeAgent = session.agentId.ifBlank {
                _state.value.catalog?.agents?.firstOrNull { it.usable }?.id
                    ?: _state.value.catalog?.agents?.firstOrNull()?.id
                    ?: "claude_code"
            }.also { session.agentId = it }
            session.beginOptimisticSend(text)
        }
        // Poll aggressively for the next 30 seconds.
        boostPollingUntil = System.currentTimeMillis() + 30000L
        publishTimeline(session)
        viewModelScope.launch {
            try {
                // The optimistic text is already published before this network call; the agent
                // passed is the one captured under the lock.
                sendToHost(
                    session = session,
                    model = this@CompanionModel,
                    conversationId = conversationId,
                    summary = summary,
                    agentId = resumeAgent,
                    text = text,
                )
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun markSessionViewed(conversationId: String) {
        if (!_state.value.connection.allowsWrites || conversationId.isBlank()) return
        viewModelScope.launch {
            // Failures here are swallowed and never reach fail.
            runCatching {
                mutateKanbanSessionViewed(conversationId)
                loadConversations(silent = true)
            }
        }
    }

}
