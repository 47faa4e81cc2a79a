package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.AccountDesktops
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.app.data.CredentialStore
import dev.qualatia.companion.app.data.ProfileStore
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.net.EventSocket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the connection state, the event socket, and per-conversation
 * sessions. Exposes a single StateFlow the UI observes.
 */
class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val profiles = ProfileStore(application)
    private val credentials = CredentialStore(application)
    private val accountRepo = QualaTiaAccountRepository(application, credentials)
    private val socket = EventSocket()
    /** In-memory timelines for opened conversations. */
    private val sessions = ConcurrentHashMap<String, TimelineSession>()
    private var timelinePollJob: Job? = null
    @Volatile
    private var lastPushedSavedHostsSignature: String? = null
    /** Conversation shown inline (without a full-screen timeline route), if any. */
    private var activeInlineConversationId: String? = null

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    fun forgetSelected() {
        val p = selectedProfile() ?: return
        viewModelScope.launch {
            // Revoke on the host we last reached.
            val token = credentials.get(p.hostId)
            // Falls back to the first reachability origin when no success is recorded; with
            // neither origin nor token, the revoke call is skipped.
            val base = p.lastSuccessOrigin
                ?: p.reachability.firstOrNull()?.origin
            if (!token.isNullOrBlank() && !base.isNullOrBlank()) {
                // A failed revoke is swallowed so the local removal below still runs.
                runCatching {
                    withContext(Dispatchers.IO) {
                        CompanionClient(base, token).forget(
                            hostId = p.hostId,
                            deviceId = p.deviceId,
                            origin = base,
                        )
                    }
                }
            }
            credentials.remove(p.hostId)
            // Drop the profile locally whether revoke succeeded or not.
            val remaining = _state.value.profiles.filter { it.hostId != p.hostId }
            persist {
                it.copy(
                    selectedHostId = remaining.firstOrNull()?.hostId,
                    profiles = remaining,
                )
            }
            // Remove this saved host from the signed-in QualaTia account list.
            if (_state.value.accountSignedIn) {
                // Cleared because the saved-host list changes here, so a later push is not matched
                // against the old signature.
                lastPushedSavedHostsSignature = null
                runCatching {
                    accountRepo.deleteSavedHost(
                        id = p.deviceId.ifBlank { p.hostId },
                        hostId = AccountDesktops.rawHostId(p.hostId).ifBlank { p.hostId },
                        baseUrl = base ?: "",
                    )
                }
            }
            // The socket is closed before state changes so no events for the forgotten host arrive
            // afterwards.
            socket.close()
            _state.update {
                it.copy(
                    profiles = remaining,
                    selectedHostId = remaining.firstOrNull()?.hostId,
                    connection = if (remaining.isEmpty()) ConnectionState.Offline else ConnectionState.Connecting,
                    conversations = emptyList(),
                    folders = emptyList(),
                    timelineSession = null,
                    route = if (remaining.isEmpty()) Route.Conversations else Route.Folders,
                )
            }
            // Reconnect only after the UI state has switched.
            if (remaining.isNotEmpty()) {
                // Runs after the update so it connects to the new first profile, not the removed
                // one.
                connectSelected()
            }
        }
    }

    fun openNewChatLanding() {
        // No timeline is visible on the landing route, so polling stops.
        timelinePollJob?.cancel()
        _state.update {
            it.copy(
                route = Route.NewThread,
                timelineSession = null,
            )
        }
    }

    /** Conversation open in the full-screen timeline, else the inline one. */
    internal fun currentObservedConversationId(): String? =
        (_state.value.route as? Route.Timeline)?.conversationId ?: activeInlineConversationId

    /** Opens this conversation full-screen. */
    fun openConversation(id: String) {
        // Cleared so the inline id cannot be observed again once the full-screen route is left.
        activeInlineConversationId = null
        _state.update {
            it.copy(
                route = Route.Timeline(id),
                timelineSession = sessions[id]?.snapshot(),
            )
        }
        viewModelScope.launch { attachConversation(id) }
        startTimelinePoller(id)
    }

    /** Opens this conversation inline, keeping the current route. */
    fun openInlineConversation(id: String) {
        activeInlineConversationId = id
        _state.update {
            it.copy(
                timelineSession = sessions[id]?.snapshot(),
            )
        }
        viewModelScope.launch { attachConversation(id) }
        startTimelinePoller(id)
    }

    fun closeInlineConversation() {
        val inlineId = activeInlineConversationId
        activeInlineConversationId = null
        // Only tear down when no full-screen timeline still needs the session.
        if ((_state.value.route as? Route.Timeline)?.conversationId == null && inlineId != null) {
            timelinePollJob?.cancel()
            _state.update { it.copy(timelineSession = null) }
        }
    }

}
