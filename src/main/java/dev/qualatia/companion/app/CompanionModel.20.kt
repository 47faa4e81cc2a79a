package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.data.StoredReachability
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    @Volatile
    private var lastConnectSuccessMs: Long = 0L
    private val declinedCloudFallbackHostIds = ConcurrentHashMap.newKeySet<String>()

    private fun isLanOriginUrl(url: String): Boolean {
        val lower = url.lowercase()
        // Relay URLs with a "/t/" path are never LAN, even on a private address.
        if (lower.contains("/t/")) return false
        return lower.contains("://127.0.0.1") ||
            lower.contains("://10.0.2.2") ||
            lower.contains("://localhost") ||
            lower.contains("://[fd") ||
            lower.contains("://[fe80") ||
            Regex("^http://(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[0-1])\\.)").containsMatchIn(lower)
    }

    private suspend fun tryConnectOrigin(
        candidates: MutableList<String>,
        transportAttemptStartedAt: Long,
        model: CompanionModel,
        profile: HostProfile,
        token: String?,
        origin: HostOrigin,
    ): Boolean {
        // Recorded before probing, so a failed origin still appears in candidateOrigins and LAN
        // discovery skips it.
        candidates.add(origin.value)
        withContext(Dispatchers.IO) {
            PairingClient.probeHostHealth(
                origin.value,
                // Shorter health-probe timeout for LAN origins.
                if (isLanOriginUrl(origin.value)) 800 else 5000,
                profile.hostId.takeIf { !it.startsWith("host:") },
            )
        } ?: throw IllegalStateException("电脑端暂未响应")
        val (capabilities, discoverableOrigins) = withContext(Dispatchers.IO) {
            model.probeCapabilities(origin, token)
        }
        val transportConnectMs =
            (System.currentTimeMillis() - transportAttemptStartedAt).coerceAtLeast(1L)
        // Only the major part is compared: "1.7" passes, "2.0" is incompatible.
        val major = capabilities.protocol_version.substringBefore('.')
        if (major != "1") {
            model._state.update {
                it.copy(
                    status = ConnectionState.Incompatible,
                    candidateOrigins = candidates,
                    connectionRttMs = null,
                    error = "协议版本不兼容 (${capabilities.protocol_version})",
                )
            }
            // Returns true as on success; the Incompatible status carries the outcome.
            return true
        }
        val rttMs = withContext(Dispatchers.IO) { model.warmRttMs(origin) }
        val rememberedDiscoverable =
            discoverableOrigins.map { reachability ->
                val migrated = PairingClient.migrateLegacyRelayOrigin(reachability.origin.value)
                if (migrated.contains("/t/")) PairingClient.rememberRelayBase(migrated)
                StoredReachability(origin = migrated, kind = reachability.kind)
            }
        val originalOrigin = PairingClient.migrateLegacyRelayOrigin(origin.value)
        // Anything not https and not relay is treated as LAN, including plain http to public
        // hosts.
        val originIsPublished = originalOrigin.startsWith("https://") || originalOrigin.contains("/t/")
        val connectedKind = if (originIsPublished) "published" else "lan"
        if (connectedKind == "lan") {
            // Connected over LAN, so forget that the cloud fallback was declined for this host.
            declinedCloudFallbackHostIds.remove(profile.hostId)
        }
        val connectedReachability = StoredReachability(origin = originalOrigin, kind = connectedKind)
        // Order matters: distinctBy keeps the first entry per origin, so freshly discovered
        // entries win over stored ones, and the connected entry is kept only if no earlier entry
        // has its origin. Migrating again before dedupe collapses legacy and migrated forms of one
        // origin.
        val allDiscoverable = buildList {
            addAll(rememberedDiscoverable)
            addAll(profile.reachability)
            add(connectedReachability)
        }.map { reachability ->
            reachability.copy(origin = PairingClient.migrateLegacyRelayOrigin(reachability.origin))
        }.filterNot { it.origin.contains(":17890") }
         .distinctBy { it.origin }
        val mergedProfile = profile
            .copy(
                reachability = allDiscoverable,
                lastActiveOrigin = originalOrigin,
                lastSeenAtMs = System.currentTimeMillis(),
            )
        model.upsertProfile(mergedProfile, selected = true)
        model.lastConnectSuccessMs = System.currentTimeMillis()
        model._state.update {
            it.copy(
                candidateOrigins = candidates,
                status = ConnectionState.Online,
                activeOrigin = originalOrigin,
                serverVersion = capabilities.server_version,
                protocolVersion = capabilities.protocol_version,
                capabilities = capabilities.capabilities,
                error = null,
                connectionRttMs = rttMs,
                rttPath = model.inferTransportPath(originalOrigin, mergedProfile),
                transportConnectMs = transportConnectMs,
            )
        }
        model.bindSocket(originalOrigin, token)
        model.loadCatalogSilent()
        return true
    }

    private suspend fun tryDiscoverOnLan(
        model: CompanionModel,
        candidates: MutableList<String>,
        profile: HostProfile,
        transportAttemptStartedAt: Long,
        token: String?,
    ): Boolean {
        val emulator = model.isEmulator()
        val lanHosts = withContext(Dispatchers.IO) {
            // A discovery failure counts as finding no hosts.
            runCatching {
                PairingClient.discoverLanHosts(emulator = emulator)
            }.getOrElse { emptyList() }
        }
        // An exact hostId match is preferred; only "host:" ids fall back to the first discovered
        // host.
        val match =
            lanHosts.find { it.hostId == profile.hostId }
                ?: if (profile.hostId.startsWith("host:")) lanHosts.firstOrNull() else null
        if (match == null || candidates.contains(match.origin) || !isLanOriginUrl(match.origin)) {
            return false
        }
        val endpoint = runCatching { HostOrigin.parse(match.origin) }.getOrNull()
            ?: return false
        return tryConnectOrigin(
            candidates = candidates,
            transportAttemptStartedAt = transportAttemptStartedAt,
            model = model,
            profile = profile,
            token = token,
            origin = endpoint,
        )
    }
}
