package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.AccountDesktop
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.data.StoredReachability
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var reconnectJob: Job? = null
    private var autoReconnectJob: Job? = null
    private var connectPollJob: Job? = null
    private val connectMutex = Mutex()
    private val declinedCloudFallbackHostIds = ConcurrentHashMap.newKeySet<String>()

    // Raw account desktop list, kept so it can be re-correlated against newly discovered LAN hosts.
    @Volatile
    private var rawAccountDesktops: List<AccountDesktop> = emptyList()

    fun confirmSwitchToCloudFallback() {
        // Nothing happens when no fallback is pending or no profile is selected.
        val labels = _state.value.pendingCloudFallbackOrigin ?: return
        val profile = selectedProfile() ?: return
        // Confirming clears an earlier decline for this host.
        declinedCloudFallbackHostIds.remove(profile.hostId)
        _state.update {
            it.copy(
                connectionFailureReason = null,
                pendingCloudFallbackOrigin = null
            )
        }
        // distinctBy keeps the first entry per origin, so an origin already stored keeps its
        // existing label rather than gaining "published".
        val updatedProfile = profile.copy(
            reachability = (profile.reachability + StoredReachability(labels, "published")).distinctBy { it.origin },
            pendingCloudFallbackOrigin = labels
        )
        upsertProfile(updatedProfile, selected = true)
        viewModelScope.launch { connect(updatedProfile, userInitiated = true) }
    }

    fun cancelSwitchToCloudFallback() {
        // With no selected profile nothing is recorded, but the prompt is still cleared.
        selectedProfile()?.let { declinedCloudFallbackHostIds.add(it.hostId) }
        _state.update { it.copy(connectionFailureReason = null, pendingCloudFallbackOrigin = null) }
    }

    private fun startAutoReconnectLoop() {
        // Cancel any earlier loop so only one watchdog runs at a time.
        autoReconnectJob?.cancel()
        autoReconnectJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first check happens 5 seconds after the loop
                // starts, then every 5 seconds.
                delay(5_000L)
                val s = _state.value
                val connectActive = s.desktopConnect?.stage is DesktopConnectStage.Connecting ||
                    s.desktopConnect?.stage is DesktopConnectStage.AwaitingApproval
                if (s.profiles.isNotEmpty() && s.autoConnect && !connectActive) {
                    val jobIdle = reconnectJob?.isActive != true
                    // Skip the watchdog while a reconnect job is running or another connect holds
                    // the mutex, so attempts never stack.
                    if (jobIdle && !connectMutex.isLocked) {
                        val hostSleeping = s.connection == ConnectionState.HostSleeping
                        val needsRecovery = s.connection == ConnectionState.Offline ||
                            hostSleeping
                        // The watchdog stops retrying only when the failure reason equals this
                        // exact literal, so it must match the reason text character for character.
                        val permanentlyDenied = s.connectionFailureReason ==
                            "连接授权已失效"
                        val cloudPending = s.pendingCloudFallbackOrigin != null
                        if (needsRecovery && !permanentlyDenied && !cloudPending) {
                            scheduleReconnect("watchdog")
                        }
                    }
                }

                // Keep the desktop list fresh while the user is on the chooser stage.
                if (s.desktopConnect?.stage == DesktopConnectStage.Choosing &&
                    s.discoveredHosts.isEmpty() && !s.discoveringHosts && isLanTransportAvailable()
                ) {
                    discoverHosts()
                }
            }
        }
    }

    fun discoverHosts() {
        if (!isLanTransportAvailable()) {
            // No LAN transport: skip discovery and correlate account desktops against no hosts.
            _state.update { s ->
                val accountDesktops = if (rawAccountDesktops.isEmpty() && s.accountDesktops.isEmpty())
                    s.accountDesktops
                else
                    filterAndDeduplicateAccountDesktops(rawAccountDesktops.ifEmpty { s.accountDesktops }, emptyList(), s.profiles)
                s.copy(
                    discoveredHosts = emptyList(),
                    discoveringHosts = false,
                    accountDesktops = accountDesktops
                )
            }
            return
        }
        // A discovery already in flight makes this a no-op; its result will update the state.
        if (_state.value.discoveringHosts) return
        val onEmulator = isEmulator()
        viewModelScope.launch {
            _state.update { it.copy(discoveringHosts = true) }
            val hosts = withContext(Dispatchers.IO) { discoverLanHosts(onEmulator) }
            _state.update { s ->
                val accountDesktops = if (rawAccountDesktops.isEmpty() && s.accountDesktops.isEmpty())
                    s.accountDesktops
                else
                    filterAndDeduplicateAccountDesktops(rawAccountDesktops.ifEmpty { s.accountDesktops }, hosts, s.profiles)

                val sheet = s.desktopConnect
                // If the selected desktop was filtered out, fall back to the first remaining one,
                // or null when none remain.
                val updatedSheet = if (sheet?.selectedHostId != null && accountDesktops.none { it.hostId == sheet.selectedHostId }) {
                    sheet.copy(selectedHostId = accountDesktops.firstOrNull()?.hostId)
                } else {
                    sheet
                }

                s.copy(
                    discoveringHosts = false,
                    discoveredHosts = hosts,
                    accountDesktops = accountDesktops,
                    desktopConnect = updatedSheet
                )
            }
        }
    }

    fun openDesktopConnect() {
        connectPollJob?.cancel()
        // Signed in with no cached desktops: show Syncing; otherwise go straight to Choosing
        // with the cached list while the account refreshes in the background.
        val accountSignedIn = _state.value.accountSignedIn
        val initialStage = if (accountSignedIn && _state.value.accountDesktops.isEmpty()) {
            DesktopConnectStage.Syncing
        } else {
            DesktopConnectStage.Choosing
        }
        // Preselect the first cached desktop; this is null when the cache is empty.
        val selectedHostId = _state.value.accountDesktops.firstOrNull()?.hostId
        _state.update {
            it.copy(
                desktopConnect = DesktopConnectSheet(
                    stage = initialStage,
                    selectedHostId = selectedHostId
                ),
                desktopConnectBusy = false,
                desktopConnectError = null
            )
        }
        if (accountSignedIn) {
            refreshAccount()
        }
        // LAN discovery runs whether or not the account is signed in.
        discoverHosts()
    }

    fun dismissDesktopConnect() {
        connectPollJob?.cancel()
        connectPollJob = null
        _state.update {
            it.copy(
                desktopConnect = null,
                desktopConnectBusy = false,
                desktopConnectError = null
            )
        }
    }

    fun selectAccountDesktop(hostId: String) {
        // Picking a desktop always returns the sheet to Choosing; this does nothing while the
        // sheet is closed.
        _state.update { s ->
            s.copy(desktopConnect = s.desktopConnect?.copy(
                stage = DesktopConnectStage.Choosing,
                selectedHostId = hostId
            ))
        }
    }

}
