package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.AccountDesktop
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private val accountRepo = QualaTiaAccountRepository()

    // Set once an automatic connect to the only account desktop has been started, so the
    // launch-time auto-connect (outside of a fresh login) fires at most once.
    @Volatile
    private var didAttemptInitialAccountAutoConnect: Boolean = false

    @Volatile
    private var lastPushedSavedHostsSignature: String? = null

    @Volatile
    private var rawAccountDesktops: List<AccountDesktop> = emptyList()

    fun syncAccountHosts(forcePush: Boolean = false, justLoggedIn: Boolean = false) {
        if (accountRepo.token == null) return
        viewModelScope.launch {
            // Show the refreshing state right away while the account requests run.
            _state.update { it.copy(accountDesktopsRefreshing = true) }

            val relayBase = currentAccountRelayBase()
            val desktopsResult = runCatching { accountRepo.fetchProbedDesktops(relayBase) }

            val hostsResult = runCatching { accountRepo.fetchSavedHosts() }
            // A failed fetch of saved hosts counts as an empty remote list, so a non-empty local
            // list then differs and may be pushed.
            var remote = hostsResult.getOrDefault(emptyList())
            mergeRemoteAccountProfiles(remote)
            // A failed desktop fetch keeps the previous rawAccountDesktops instead of clearing
            // them.
            desktopsResult.getOrNull()?.let { rawAccountDesktops = it }
            val local = exportSyncableProfiles()
            val localSignature = savedHostsSignature(local)
            val remoteSignature = savedHostsSignature(remote)
            // Push only when the local hosts differ from the account copy and were not already
            // pushed, unless a push is forced.
            val needPush = local.isNotEmpty() && localSignature != remoteSignature &&
                (forcePush || localSignature != lastPushedSavedHostsSignature)
            // Matching copies record the signature, so a later pushLocalHostsToAccount call skips
            // re-sending hosts the account already holds.
            if (local.isNotEmpty() && localSignature == remoteSignature) {
                lastPushedSavedHostsSignature = localSignature
            } else if (needPush) {
                val put = runCatching { accountRepo.putSavedHosts(local) }
                if (put.isSuccess) {
                    lastPushedSavedHostsSignature = localSignature
                    // On success the state shows the list the server returned, not the list that
                    // was sent.
                    remote = put.getOrThrow()
                }
            }

            // Decide the auto-connect target and the connect sheet inside the same state
            // transaction that publishes the new desktop list and clears the refreshing flag.
            var autoConnectTarget: AccountDesktop? = null
            // If the desktop fetch failed, the current accountDesktops stay in place.
            _state.update { current ->
                val desktops = desktopsResult
                    .map { filterAndDeduplicateAccountDesktops(it, current.discoveredHosts, current.profiles) }
                    .getOrDefault(current.accountDesktops)
                // Auto-connect needs exactly one desktop, no live connection and no open sheet.
                // After login it always fires; otherwise only once, with no local profiles and
                // autoConnect enabled.
                if (desktops.size == 1 &&
                    current.connection != ConnectionState.Online &&
                    current.desktopConnect == null &&
                    (justLoggedIn || (!didAttemptInitialAccountAutoConnect && current.profiles.isEmpty() && current.autoConnect))
                ) {
                    didAttemptInitialAccountAutoConnect = true
                    autoConnectTarget = desktops.single()
                }
                val desktopConnect = current.desktopConnect
                // A sheet waiting in Syncing moves to Choosing with the first desktop preselected,
                // or to Failed if the fetch failed.
                val sheet = if (desktopConnect != null && desktopConnect.stage == DesktopConnectStage.Syncing) {
                    if (desktopsResult.isSuccess) {
                        desktopConnect.copy(
                            stage = DesktopConnectStage.Choosing,
                            selectedHostId = desktops.firstOrNull()?.hostId,
                        )
                    } else {
                        desktopConnect.copy(stage = DesktopConnectStage.Failed("同步失败，请重试", null))
                    }
                } else if (justLoggedIn && autoConnectTarget == null && current.connection != ConnectionState.Online) {
                    // After login with no single target to auto-connect, the connect sheet opens
                    // on its own.
                    DesktopConnectSheet(
                        if (desktopsResult.isSuccess) {
                            DesktopConnectStage.Choosing
                        } else {
                            DesktopConnectStage.Failed("同步失败，请重试", null)
                        },
                        desktops.firstOrNull()?.hostId,
                    )
                } else if (desktopConnect != null) {
                    // Keep the selection if it is still listed, otherwise fall back to the first desktop.
                    val selected = desktopConnect.selectedHostId
                    val stillListed = selected != null && desktops.any { it.hostId == selected }
                    desktopConnect.copy(selectedHostId = if (stillListed) selected else desktops.firstOrNull()?.hostId)
                } else {
                    desktopConnect
                }
                current.copy(
                    accountDesktops = desktops,
                    accountSavedHosts = remote,
                    accountDesktopsRefreshing = false,
                    desktopConnect = sheet,
                    accountAutoConnecting = autoConnectTarget != null,
                    accountAutoConnectName = autoConnectTarget?.displayName,
                )
            }

            // Start the auto-connect outside the transaction since it kicks off work of its own.
            autoConnectTarget?.let {
                connectDesktopTarget(DesktopConnectTarget.Account(it), automatic = true)
            }
        }
    }

    private fun pushLocalHostsToAccount() {
        if (accountRepo.token == null) return
        viewModelScope.launch {
            val local = exportSyncableProfiles()
            // An empty local list is never pushed, so the account copy is left as it is.
            if (local.isEmpty()) return@launch
            val localSignature = savedHostsSignature(local)
            // The signature is only stored after a successful put, so a failed push is retried on
            // the next call.
            if (localSignature == lastPushedSavedHostsSignature) return@launch
            val result = runCatching { accountRepo.putSavedHosts(local) }
            if (result.isSuccess) {
                val merged = result.getOrThrow()
                lastPushedSavedHostsSignature = localSignature
                _state.update { it.copy(accountSavedHosts = merged) }
            }
        }
    }
}
