package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.EventFold
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.app.net.EventSocket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CompanionModel(application: Application) : AndroidViewModel(application) {
    val offline = (application as CompanionApplication).offlineStore
    val api = HostApi()
    private val socket = EventSocket(api)
    val sessions = ConcurrentHashMap<String, TimelineSession>()
    private val subscriptions = ConcurrentHashMap<String, String>()
    val _state = MutableStateFlow(UiState())

    suspend fun attachConversation(id: String) {
        val summary = _state.value.conversations.find { it.id == id }
        val session = sessions.getOrPut(id) {
            TimelineSession().apply {
                conversationId = id
                title = summary?.title.orEmpty()
                agentId = summary?.agentId.orEmpty()
                workspaceId = summary?.workspaceId.orEmpty()
            }
        }
        // The session may already exist from an earlier call made before the summary was known, so
        // blank ids are filled in here. The lock matches the one held while events are folded.
        synchronized(session) {
            if (session.agentId.isBlank()) session.agentId = summary?.agentId.orEmpty()
            if (session.workspaceId.isBlank()) session.workspaceId = summary?.workspaceId.orEmpty()
        }
        // Seed an empty timeline from the offline cache before going live.
        if (synchronized(session) { session.rows.isEmpty() }) {
            val persisted = withContext(Dispatchers.IO) { offline.load(id) }
            if (persisted.second.isNotEmpty()) {
                synchronized(session) { EventFold.applyAll(session, persisted.second) }
                publishTimeline(session)
            }
        }
        // Without write access and while not Online, the cached timeline is shown but no live
        // subscription is opened.
        if (!_state.value.connection.allowsWrites &&
            _state.value.connection != ConnectionState.Online
        ) return
        // The socket resumes after the last folded sequence, so events already seeded from the
        // offline cache are not requested again.
        val subscriptionID = socket.attach(id, synchronized(session) { session.lastSequence })
        subscriptions[subscriptionID] = id
        // A failure in live() or the sync is swallowed, and the socket subscription stays
        // registered.
        runCatching {
            val (origin, token) = live()
            syncConversationTimeline(id, forceRows = true)
            viewModelScope.launch {
                launch { refreshUsage(origin, token, id) }
                val workspaceId = synchronized(session) { session.workspaceId.ifBlank { null } }
                if (workspaceId != null) launch { refreshCapabilities(origin, token, workspaceId) }
                launch { refreshSteeringCapability(id) }
            }
        }
    }

    suspend fun syncConversationTimeline(id: String, forceRows: Boolean = true) {
        val summary = _state.value.conversations.find { it.id == id }
        val session = sessions.getOrPut(id) {
            TimelineSession().apply {
                conversationId = id
                title = summary?.title.orEmpty()
                agentId = summary?.agentId.orEmpty()
                workspaceId = summary?.workspaceId.orEmpty()
            }
        }
        // The sequence and the row check are read under one lock so that they describe the same
        // state.
        val (afterSequence, hasRows) = synchronized(session) {
            if (session.agentId.isBlank()) session.agentId = summary?.agentId.orEmpty()
            if (session.workspaceId.isBlank()) session.workspaceId = summary?.workspaceId.orEmpty()
            session.lastSequence to session.rows.isNotEmpty()
        }
        val (origin, token) = live()
        val merged = withContext(Dispatchers.IO) {
            runCatching {
                api.offlineEvents(origin, token, id, afterSequence)
            }.getOrDefault(emptyList())
        }
        if (merged.isNotEmpty()) {
            val lastSequence = synchronized(session) {
                EventFold.applyAll(session, merged)
                session.lastSequence
            }
            withContext(Dispatchers.IO) { saveEvents(getApplication(), id, lastSequence, merged) }
        }
        // Rows are reloaded when forced, when none are loaded yet, or when new events arrived.
        if (forceRows || !hasRows || merged.isNotEmpty()) {
            val rawRows = withContext(Dispatchers.IO) { loadRawRows(getApplication(), origin, token, id) }
            if (rawRows.isNotEmpty()) {
                synchronized(session) { EventFold.applyTimelineRows(session, rawRows) }
            }
            publishTimeline(session)
        }
        // Steering is checked only while a turn is in flight and its status is still unknown.
        if (synchronized(session) { session.inFlightTurnId != null && !session.steeringKnown }) {
            refreshSteeringCapability(id)
        }
    }

}
