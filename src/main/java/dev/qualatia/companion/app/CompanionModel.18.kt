package dev.qualatia.companion.app

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import dev.qualatia.companion.AccountDesktops
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.PairingCoordinator
import dev.qualatia.companion.PairingInvitation
import dev.qualatia.companion.app.data.CredentialStore
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.data.ProfileStore
import dev.qualatia.companion.app.data.StoredReachability
import dev.qualatia.companion.app.net.EventSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private var pingJob: Job? = null
    private lateinit var profiles: ProfileStore
    lateinit var credentials: CredentialStore
    lateinit var api: HostApi
    private lateinit var pairing: PairingCoordinator
    private lateinit var socket: EventSocket
    lateinit var _state: MutableStateFlow<UiState>
    private lateinit var state: StateFlow<UiState>
    private suspend fun fetchCatalog() {
        _state.update { it.copy(loading = true) }
        try {
            val (origin, token) = live()
            val catalog = withContext(Dispatchers.IO) { api.catalog(origin, token) }
            // A previous selection is kept only if that project still exists in the new catalog;
            // otherwise it becomes null.
            val projectId = _state.value.selectedProjectId?.takeIf { id
                -> catalog.projects.any { it.id == id } }
            _state.update {
                it.copy(catalog = catalog, loading = false, selectedProjectId = projectId, statusMessage = null)
            }
            loadConversations()
        } catch (e: Throwable) {
            // Clears the spinner on any failure, then rethrows so the caller still sees the error.
            _state.update { it.copy(loading = false) }
            throw e
        }
    }

    // 账号常驻隧道的 relay-edge 路由键(tenantOrigin)。
    private fun accountTenantOriginFor(hostId: String): String? {
        val current = _state.value
        if (!current.accountSignedIn) return null
        // 账号无权使用云中继时不返回路由键。
        if (current.accountOverview?.canUseCloudRelay == false) return null
        val rawHostId = AccountDesktops.rawHostId(hostId)
        // The account must list this desktop by its raw id, or there is no tenant route.
        if (current.accountDesktops.none { it.hostId == rawHostId }) return null
        val base = AccountDesktops.relayBase(current.accountOverview?.assignedRelayServer, PairingClient.DEFAULT_OFFICIAL_RELAY_BASE)
        return AccountDesktops.tenantOrigin(base, rawHostId)
    }

    private fun handleForcedOfflineByRevocation(hostId: String? = _state.value.selectedHostId) {
        val removedHostId = hostId ?: selectedProfile()?.hostId
        // With no usable host id, no credential is removed and the remaining profile list is
        // empty.
        val shouldClearProfiles = removedHostId != null &&
            removedHostId.isNotBlank()
        if (shouldClearProfiles) {
            // 只要确认要清理本机授权，就删除存储里的连接凭证。
            credentials.remove(removedHostId)
        }
        val remaining = if (shouldClearProfiles) {
            _state.value.profiles.filterNot { it.hostId == removedHostId }
        } else {
            emptyList()
        }
        // The stored profiles change before the in-memory state, and both get the same list and
        // first-remaining selection.
        persist { current ->
            current.copy(
                profiles = remaining,
                selectedHostId = remaining.firstOrNull()?.hostId,
            )
        }
        socket.close()
        pingJob?.cancel()
        _state.update { current ->
            current.copy(
                profiles = remaining,
                selectedHostId = remaining.firstOrNull()?.hostId,
                connectionState = ConnectionState.Offline,
                activeOrigin = null,
                conversations = emptyList(),
                events = emptyList(),
                selectedConversationId = null,
                statusMessage = "电脑已收回本机的连接授权，请重新连接",
                sending = false,
                accountError = null,
                accountNotice = "连接授权已失效",
            )
        }
    }

    private suspend fun redeemOrMerge(
        invitation: PairingInvitation,
        replace: Boolean = false,
    ) {
        // Pairing runs off the main thread; its result supplies the credential, device id and
        // origin used below.
        val result = withContext(Dispatchers.IO) {
            pairing.redeemInvitation(
                invitation,
                "${Build.MODEL}",
                replace,
            )
        }
        credentials.put(result.hostId, result.session.credential.access_token)
        val host = result.session.origin.value
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore(":")

        val profile = HostProfile(
            hostId = result.hostId,
            name = "Dimo ($host)",
            deviceId = result.session.credential.device_id,
            reachability = invitation.reachability.map {
                StoredReachability(it.origin.value, it.kind)
            }.ifEmpty {
                listOf(StoredReachability(result.session.origin.value, "paired"))
            },
            lastSuccessfulOrigin = result.session.origin.value,
            lastConnectedAt = System.currentTimeMillis(),
            tenantOrigin = null,
        )
        upsertProfile(profile, true)
        setAccountLoginRequested(false)
        _state.update { it.copy(tried = result.tried, pairingError = null, route = Route.Conversations) }
        connect(profile)
    }

    // 推断当前连接通道,返回其显示名称。
    private fun inferTransportPath(originUrl: String, profile: HostProfile): String {
        val lower = originUrl.lowercase()
        // 本机 / USB 端口转发
        if (lower.contains("://127.0.0.1") || lower.contains("://localhost")) return "USB / 本机直连"
        // Tailscale 网段 100.64.0.0/10(100.64.x.x - 100.127.x.x)
        if (Regex("^https?://100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\.").containsMatchIn(lower)) return "Tailscale P2P"
        // 按配对登记的 kind 判定
        val kind = profile.reachability.firstOrNull { it.origin == originUrl }?.kind?.lowercase()
        if (kind == "webrtc") return "WebRTC P2P"
        // 云中继特征:发布隧道路径 /t/、官网域名、公网 https
        if (lower.contains("/t/") || lower.contains("cloud-relay.example") || lower.contains("edge-relay.example") ||
            kind == "published" || kind == "tunnel" || lower.startsWith("https://")) return "Dimo 云中继"
        // 局域网私网 IP
        if (Regex("^http://(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[0-1])\\.)").containsMatchIn(lower)) return "LAN 局域网直连"
        // Anything unrecognised is shown as the relay.
        return "Dimo 云中继"
    }
}
