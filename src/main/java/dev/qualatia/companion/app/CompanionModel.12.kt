package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.TimelineSession
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the app's UI state and the open live timeline sessions, and runs conversation and session
 * actions against the paired host.
 */
class CompanionModel(application: Application) : AndroidViewModel(application) {
    /** Every open live timeline session, keyed by conversation id. */
    private val sessions = ConcurrentHashMap<String, TimelineSession>()

    private val _state = MutableStateFlow(UiState())

    fun deleteConversation(conversationId: String) {
        // Quietly does nothing when the connection does not allow writes.
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, hostApiPath) = live()
                withContext(Dispatchers.IO) {
                    service.deleteConversation(origin, hostApiPath, conversationId)
                }
                loadConversations()
                _state.value.let { s ->
                    val timelineId = (s.route as? Route.Timeline)?.conversationId
                    if (timelineId == conversationId) {
                        // Leave the deleted conversation's timeline and go back to the list.
                        while (true) {
                            // Re-reads the state on each pass, so an update made by another
                            // coroutine after loadConversations is kept and only the timeline and
                            // route are replaced.
                            val current = _state.value
                            if (_state.compareAndSet(current, current.copy(timeline = null, route = Route.Conversations))) break
                        }
                    }
                }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun setSessionMode(conversationId: String, modeId: String) {
        if (!_state.value.connection.allowsWrites || modeId.isBlank()) return
        // The session changes locally before the host call, so the timeline updates at once; a
        // failed call goes to fail() and leaves this change in place.
        sessions[conversationId]?.let { session ->
            session.currentModeId = modeId
            publishTimeline(session)
        }
        viewModelScope.launch {
            try {
                val (origin, hostApiPath) = live()
                withContext(Dispatchers.IO) {
                    service.setSessionMode(origin, hostApiPath, conversationId, modeId)
                }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun setSessionConfig(conversationId: String, key: String, value: String) {
        if (!_state.value.connection.allowsWrites || key.isBlank()) return
        val session = sessions[conversationId]
        if (session != null) {
            // Locks the session while its config list is read and changed, so writers that lock
            // the same session cannot interleave.
            synchronized(session) {
                val idx = session.sessionConfig.indexOfFirst { it.key == key }
                if (idx >= 0) {
                    val opt = session.sessionConfig[idx]
                    // Adds the value as a custom choice when it is not already listed, so the
                    // selection always appears among the choices; e.g. choices [a, b] with value c
                    // become [a, b, c].
                    val choicesWithCustom =
                        if (opt.choices.any { it.value == value }) {
                            opt.choices
                        } else {
                            opt.choices + CatalogAgent.makeCustomChoice(value)
                        }
                    session.sessionConfig[idx] = opt.copy(value = value, choices = choicesWithCustom)
                } else {
                    // A key the session does not know yet gets a new custom option holding the
                    // value.
                    session.sessionConfig.add(CatalogAgent.makeCustomModelOption(key, value))
                }
            }
            publishTimeline(session)
        }
        viewModelScope.launch {
            try {
                val (origin, hostApiPath) = live()
                withContext(Dispatchers.IO) {
                    service.setSessionConfig(origin, hostApiPath, conversationId, key, value)
                }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun compact(conversationId: String) {
        send(conversationId, "/compact")
    }

    /** Rename a conversation, then refresh the list so the new name shows, and update the open
     *  timeline so it reflects the change immediately. */
    fun renameConversation(
        conversationId: String,
        title: String,
    ) {
        if (!_state.value.connection.allowsWrites || title.isBlank()) return
        viewModelScope.launch {
            try {
                val (origin, hostApiPath) = live()
                withContext(Dispatchers.IO) {
                    service.renameConversation(origin, hostApiPath, conversationId, title)
                }
                loadConversations()
                // The title changes only after the host accepts the rename.
                sessions[conversationId]?.title = title
                sessions[conversationId]?.let { publishTimeline(it) }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }
}
