package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.EventFold
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.TimelineSession
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows one part of the CompanionModel class. It holds the steering-capability refresh
// and the steer, rate-limit cancel and rate-limit auto-resume actions. The members it uses that
// live in other parts are listed below:
//   fun send(conversationId: String, text: String)
//   suspend fun syncConversationTimeline(id: String, forceRows: Boolean)
//   fun publishTimeline(session: TimelineSession)
//   fun live(): Pair<HostOrigin, String>
//   internal fun fail(error: Throwable)
class CompanionModel(application: Application) : AndroidViewModel(application) {

    private val api: HostApi

    private val sessions = ConcurrentHashMap<String, TimelineSession>()

    private val _state: MutableStateFlow<UiState>

    private suspend fun refreshSteeringCapability(conversationId: String) {
        val session = sessions[conversationId] ?: return
        val (origin, apiKey) = live()
        val detail = withContext(Dispatchers.IO) {
            // Any fetch failure becomes null and ends the refresh quietly, so the session keeps
            // its old steering state and nothing is republished. A failure from live() is not
            // caught here and reaches the caller.
            runCatching { api.conversationDetailLight(origin, apiKey, conversationId) }.getOrNull()
        } ?: return
        // Folding happens under the session lock, the same lock the steer and rate-limit paths use
        // for their reads and writes.
        synchronized(session) { EventFold.applyConversationDetail(session, detail) }
        publishTimeline(session)
    }

    fun steer(conversationId: String, text: String) {
        if (!_state.value.connection.allowsWrites || text.isBlank()) return
        // An unknown conversation has no turn to steer, so the text is sent as a new message.
        val session = sessions[conversationId] ?: return send(conversationId, text)
        val turnId = synchronized(session) { session.inFlightTurnId }
        // Without an in-flight turn that accepts steering, the text goes out as a new message.
        if (turnId == null || !synchronized(session) { session.canSteer }) return send(conversationId, text)
        viewModelScope.launch {
            try {
                val (origin, apiKey) = live()
                withContext(Dispatchers.IO) { api.steer(origin, apiKey, conversationId, turnId, text) }
                // Rows are forced so the steered text shows up in the timeline.
                syncConversationTimeline(conversationId, forceRows = true)
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    fun cancelRateLimitWait(conversationId: String) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, apiKey) = live()
                withContext(Dispatchers.IO) { api.cancelRateLimitWait(origin, apiKey, conversationId) }
                // The local rate limit is cleared only after the host call returns without
                // throwing. If the session is gone, there is nothing to publish.
                sessions[conversationId]?.let {
                    synchronized(it) { it.rateLimit = null }
                    publishTimeline(it)
                }
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    fun setRateLimitAutoResume(conversationId: String, autoResume: Boolean) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, apiKey) = live()
                withContext(Dispatchers.IO) {
                    api.setRateLimitAutoResume(origin, apiKey, conversationId, autoResume)
                }
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }
}
