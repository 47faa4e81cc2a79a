package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dev.qualatia.companion.AuthRequiredException
import dev.qualatia.companion.ConnectionLog
import dev.qualatia.companion.ConnectionPolicy
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.OriginOrder
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.ReachabilityTarget
import dev.qualatia.companion.app.data.CredentialStore
import dev.qualatia.companion.app.data.HostProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

// Members used here and declared in other parts of the class:
//   private fun connLog(msg: String, warn: Boolean)
//   fun isLanTransportAvailable(): Boolean
//   private fun migrateProfileOrigins(profile: HostProfile): HostProfile
//   fun loadCatalogSilent()
//   private fun normalizeCustomRelayOrigin(raw: String?): String
//   private fun accountTenantOriginFor(hostId: String): String?
//   private fun handleForcedOfflineByRevocation(hostId: String)
//   private fun isLanOriginUrl(url: String): Boolean
//   private suspend fun tryConnectOrigin(tried: MutableList<String>, startedAt: Long, model: CompanionModel, profile: HostProfile, token: String, origin: HostOrigin): Boolean
//   private suspend fun tryDiscoverOnLan(model: CompanionModel, tried: MutableList<String>, profile: HostProfile, startedAt: Long, token: String): Boolean
//   scheduleReconnect
class CompanionModel(application: Application) : AndroidViewModel(application) {
    @Volatile
    private var lastConnectSuccessMs: Long = 0L
    internal var reconnectAttempt: Int = 0
    internal var socketDownSinceMs: Long? = null
    internal val credentials = CredentialStore(application)
    private val connectMutex = Mutex()
    private val connLog = ConnectionLog()
    private val declinedCloudFallbackHostIds: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private suspend fun connect(profile: HostProfile, allowCloudSwitch: Boolean, force: Boolean) {
        val requestedAt = System.currentTimeMillis()
        // requestedAt is taken before waiting on the mutex. A forced call queued behind another
        // connect can then tell whether that connect succeeded after it was requested.
        connectMutex.withLock {
            val hostProfile = migrateProfileOrigins(
                _state.value.profiles.firstOrNull { it.hostId == profile.hostId } ?: profile,
            )
            // Already online on this host: only refresh the catalog unless a forced reconnect is still pending.
            if (_state.value.connection == ConnectionState.Online &&
                _state.value.selectedHostId == hostProfile.hostId
            ) {
                val activeOrigin = _state.value.activeOrigin
                // Skip the reconnect only when there is an active origin and the socket is not
                // down. A forced request is skipped only if a connection succeeded at or after the
                // moment it was requested.
                if (!activeOrigin.isNullOrBlank() && socketDownSinceMs == null &&
                    (!force || lastConnectSuccessMs >= requestedAt)
                ) {
                    loadCatalogSilent()
                    return@withLock
                }
            }
            // Recovering, and Online during a forced reconnect, keep their state. Only other
            // states show Connecting while probing.
            _state.update { current ->
                current.copy(
                    connection = if (current.connection == ConnectionState.Recovering ||
                        (force && current.connection == ConnectionState.Online)
                    ) current.connection else ConnectionState.Connecting,
                    attemptedOrigins = emptyList(),
                    error = null,
                )
            }
            val token = credentials.get(hostProfile.hostId)
            // A missing or blank token is handled like a revocation, and no origin is probed.
            if (token.isNullOrBlank()) {
                handleForcedOfflineByRevocation(hostProfile.hostId)
                return@withLock
            }
            // Stored origins that fail to parse are dropped. Relay-style origins containing "/t/"
            // are remembered as relay bases even if parsing then fails.
            val targets = hostProfile.reachability.mapNotNull { stored ->
                val origin = PairingClient.migrateLegacyRelayOrigin(stored.origin)
                if (origin.contains("/t/")) {
                    PairingClient.rememberRelayBase(origin)
                }
                runCatching { ReachabilityTarget(HostOrigin.parse(origin), stored.kind) }.getOrNull()
            }
            val lastSuccess = hostProfile.lastSuccessOrigin?.let { PairingClient.migrateLegacyRelayOrigin(it) }
            val ordered = OriginOrder.probeOrder(targets.toMutableList(), lastSuccess).toMutableList()
            val tried = mutableListOf<String>()
            val attemptStartedAt = System.currentTimeMillis()
            val customRelay = normalizeCustomRelayOrigin(_state.value.customRelayOrigin)
            // The custom relay is added last, and only for host ids not starting with "host:". A
            // bare relay R becomes R/t/<hostId>. It is not added if an origin with the same value
            // is already listed.
            if (customRelay.isNotEmpty() && !hostProfile.hostId.startsWith("host:")) {
                val relayUrl = if (customRelay.contains("/t/")) customRelay else customRelay + "/t/" + hostProfile.hostId
                val relayOrigin = runCatching { HostOrigin.parse(relayUrl) }.getOrNull()
                if (relayOrigin != null && ordered.none { it.value == relayOrigin.value }) {
                    ordered.add(relayOrigin)
                }
            }
            val cloudRelayAllowed =
                (_state.value.accountSignedIn && _state.value.accountOverview?.canUseCloudRelay == true) ||
                    customRelay.isNotEmpty()
            // Last success was on the LAN and no cloud route may be used: only look for the host on the LAN.
            val lanOnly = !allowCloudSwitch && !cloudRelayAllowed && lastSuccess != null && isLanOriginUrl(lastSuccess)
            val lanAvailable = isLanTransportAvailable()
            // LAN origins are tried only when LAN transport is available. Remote origins are
            // reached through the candidate list below.
            val (lanOrigins, remoteOrigins) = ordered.partition { isLanOriginUrl(it.value) }
            val lastWasRelay = lastSuccess != null && lastSuccess.contains("/t/")
            var lanDiscoveryTried = false
            var lastError: Exception? = null
            if (lanAvailable) {
                for (origin in lanOrigins) {
                    try {
                        if (tryConnectOrigin(tried, attemptStartedAt, this, hostProfile, token, origin)) {
                            return@withLock
                        }
                    } catch (e: AuthRequiredException) {
                        handleForcedOfflineByRevocation(hostProfile.hostId)
                        return@withLock
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
                // Discovery runs here only if LAN origins existed and the last success was not
                // through a relay. Otherwise it waits until after the remote candidates.
                if (lanOrigins.isNotEmpty() && !lastWasRelay) {
                    lanDiscoveryTried = true
                    try {
                        if (tryDiscoverOnLan(this, tried, hostProfile, attemptStartedAt, token)) {
                            return@withLock
                        }
                    } catch (e: AuthRequiredException) {
                        handleForcedOfflineByRevocation(hostProfile.hostId)
                        return@withLock
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
            }
            val knownOrigins = hostProfile.reachability.map { it.origin }
            val rendezvousOrigins: List<String> = withContext(Dispatchers.IO) {
                PairingClient.resolveRendezvousOrigins(hostProfile.hostId, knownOrigins)
            }
            // URLs containing these hosts or ports are never tried as remote candidates.
            val remoteUrls = remoteOrigins.map { it.value }.filter { url ->
                val lower = url.lowercase(Locale.ROOT)
                !lower.contains("serveousercontent.com") &&
                    !lower.contains("serveo.net") &&
                    !lower.contains("lhr.life") &&
                    !lower.contains(":17890") &&
                    !lower.contains(":17891")
            }
            // A LAN last success was already covered above, so only a remote one leads the list.
            val remoteLastSuccess = if (lastSuccess == null || isLanOriginUrl(lastSuccess)) null else lastSuccess
            // Order is remote last success, rendezvous origins, remaining remote URLs, then the
            // account tenant origin. Duplicates after migration keep their first position.
            val candidates = (
                listOfNotNull(remoteLastSuccess) + rendezvousOrigins + remoteUrls +
                    listOfNotNull(accountTenantOriginFor(hostProfile.hostId))
                )
                .map { PairingClient.migrateLegacyRelayOrigin(it) }
                .distinct()
            // In LAN-only mode candidates are only probed, never connected. The first host that
            // answers ends the attempt offline without scheduling a reconnect. If none answers,
            // the code falls through to discovery and the failure handling.
            if (lanOnly) {
                for (url in candidates) {
                    val found: DiscoveredLanHost = withContext(Dispatchers.IO) {
                        PairingClient.probeLanHost(url, hostProfile)
                    } ?: continue
                    // The host answers off the LAN: stay offline and offer it as a cloud fallback unless declined.
                    val declined = declinedCloudFallbackHostIds.contains(hostProfile.hostId)
                    _state.update { current ->
                        current.copy(
                            connection = ConnectionState.Offline,
                            attemptedOrigins = tried,
                            error = null,
                            offlineHint = null,
                            offlineReason = "局域网已断开",
                            pendingCloudFallbackOrigin = if (!declined) found.origin else current.pendingCloudFallbackOrigin,
                            pendingCloudFallbackHostName = if (!declined) hostProfile.name else current.pendingCloudFallbackHostName,
                        )
                    }
                    return@withLock
                }
            } else {
                for (url in candidates) {
                    // Matching is on the exact string recorded in tried.
                    if (tried.contains(url)) continue
                    val origin = runCatching { HostOrigin.parse(url) }.getOrNull() ?: continue
                    try {
                        if (tryConnectOrigin(tried, attemptStartedAt, this, hostProfile, token, origin)) {
                            return@withLock
                        }
                    } catch (e: AuthRequiredException) {
                        handleForcedOfflineByRevocation(hostProfile.hostId)
                        return@withLock
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
            }
            // Together with lanDiscoveryTried, this keeps LAN discovery to at most one run per
            // connect.
            if (lanAvailable && !lanDiscoveryTried) {
                try {
                    if (tryDiscoverOnLan(this, tried, hostProfile, attemptStartedAt, token)) {
                        return@withLock
                    }
                } catch (e: AuthRequiredException) {
                    handleForcedOfflineByRevocation(hostProfile.hostId)
                    return@withLock
                } catch (e: Exception) {
                    lastError = e
                }
            }
            val message = lastError?.message ?: ""
            // With no error or an empty message, the reason is the host-offline one.
            // Unreachable-network messages map to the network-limited reason.
            val reason = if (message.contains("sleep", ignoreCase = true)) {
                "电脑已休眠"
            } else if (!message.contains("Network is unreachable", ignoreCase = true) &&
                !message.contains("EHOSTUNREACH", ignoreCase = true)
            ) {
                "电脑离线"
            } else {
                "网络受限"
            }
            connLog("connect failed reason=$reason err=$message attempt=$reconnectAttempt", true)
            // Recovering is kept only for forced connects, while the policy does not yet treat
            // this attempt count as offline. A sleeping host never keeps it.
            val keepRecovering = force &&
                !ConnectionPolicy.reconnectGivesOffline(reconnectAttempt) &&
                reason != "电脑已休眠"
            scheduleReconnect("connect-failed:$reason")
            _state.update { current ->
                current.copy(
                    connection = when {
                        reason == "电脑已休眠" -> ConnectionState.HostSleeping
                        // A connection that is still Online is not downgraded during a forced
                        // retry.
                        keepRecovering ->
                            if (current.connection == ConnectionState.Online) current.connection
                            else ConnectionState.Recovering
                        else -> ConnectionState.Offline
                    },
                    attemptedOrigins = tried,
                    error = null,
                    offlineHint = null,
                    offlineReason = reason,
                )
            }
        }
    }
}
