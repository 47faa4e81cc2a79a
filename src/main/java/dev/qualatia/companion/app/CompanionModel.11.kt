package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.TimelineSession
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file shows part 10 of the CompanionModel class: the timeline poller and the
// conversation actions (refresh, create, pin, archive) that run in the view model scope.
// Members used here but declared in other parts:
//   fun currentObservedConversationId(): String?
//   suspend fun syncConversationTimeline(id: String, forceRows: Boolean)
//   suspend fun loadConversations(...)
//   fun live(): Pair<HostOrigin, String>
//   internal fun fail(error: Throwable)
class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    private val sessions = ConcurrentHashMap<String, TimelineSession>()
    private var timelinePollJob: Job? = null

    /**
     * Read by the poller coroutine. Any value in the past, including 0, means no boost.
     */
    @Volatile
    private var boostPollingUntil = 0L

    private fun startTimelinePoller(id: String) {
        // Cancel any earlier poller so that only one loop syncs a timeline at a time.
        timelinePollJob?.cancel()
        timelinePollJob =
            viewModelScope.launch {
                delay(800L)
                // The loop ends on its own once another conversation is observed.
                while (isActive && currentObservedConversationId() == id) {
                    val session = sessions[id]
                    // Active means a turn is in flight, the optimistic-thinking window is still
                    // open, or a boost window is open. Active polls force row sync and repeat
                    // every 900 ms.
                    val active =
                        session?.inFlightTurnId != null ||
                            (session?.optimisticThinkingUntilMs ?: 0L) > System.currentTimeMillis() ||
                            System.currentTimeMillis() < boostPollingUntil
                    // A failed sync is dropped so that polling continues.
                    try {
                        syncConversationTimeline(id, forceRows = active)
                    } catch (_: Throwable) {
                    }
                    if (active) {
                        delay(900L)
                    } else {
                        // Short bursts of polls while the conversation stays quiet.
                        var bursts = 0
                        // While quiet, wait up to 8 × 450 ms (3.6 s) before the next sync. A turn
                        // starting or a boost window opening ends the wait after at most one 450
                        // ms step; the optimistic-thinking window does not.
                        while (bursts < 8 && isActive && currentObservedConversationId() == id) {
                            val current = sessions[id]
                            val stillQuiet = current?.inFlightTurnId == null && System.currentTimeMillis() >= boostPollingUntil
                            if (!stillQuiet) break
                            delay(450L)
                            bursts++
                        }
                    }
                }
            }
    }

    fun refreshConversations() {
        viewModelScope.launch {
            try {
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun createConversation(
        workspaceId: String,
        agentId: String,
        title: String,
        prompt: String = "",
        modeId: String? = null,
        config: Map<String, String> = emptyMap(),
    ) {
        // When writes are not allowed, the call returns silently and launches nothing.
        if (!_state.value.connection.allowsWrites) {
            return
        }
        viewModelScope.launch {
            createConversationAsync(
                workspaceId = workspaceId,
                agentId = agentId,
                title = title,
                prompt = prompt,
                modeId = modeId,
                configOverrides = config,
            )
        }
    }

    fun pinConversation(conversationId: String, pinned: Boolean) {
        if (!_state.value.connection.allowsWrites) {
            return
        }
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    pinConversationOnIo(origin, token, conversationId, pinned)
                }
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun archiveConversation(conversationId: String) {
        if (!_state.value.connection.allowsWrites) {
            return
        }
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    archiveConversationOnIo(origin, token, conversationId)
                }
                loadConversations()
                // Leave the timeline only if it shows the archived conversation. A failed reload
                // skips this step.
                if ((_state.value.route as? Route.Timeline)?.conversationId == conversationId) {
                    _state.update { it.copy(route = Route.Conversations) }
                }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

}
