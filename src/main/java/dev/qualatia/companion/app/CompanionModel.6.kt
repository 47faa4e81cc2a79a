package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.MobileDeviceConflictException
import dev.qualatia.companion.app.data.CredentialStore
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.data.StoredReachability
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState(route = Route.Account))

    private val credentials = CredentialStore(application)
    private val accountRepo = QualaTiaAccountRepository(application)
    private var lanSasPollJob: Job? = null

    // LAN 配对冲突时暂存的重试动作。
    private var pendingConflictRetryAction: (() -> Unit)? = null

    fun connectLanHostInline(host: DiscoveredLanHost, replaceExistingMobile: Boolean = false) {
        // Cancelling first keeps a single inline flow alive, so a new call or the conflict retry
        // replaces any earlier polling.
        lanSasPollJob?.cancel()
        lanSasPollJob =
            viewModelScope.launch {
                _state.update {
                    it.copy(error = null, lanSasInline = LanSasInlineState.Connecting(host))
                }
                val origin =
                    runCatching { HostOrigin.parse(host.origin) }.getOrNull()
                if (origin == null) {
                    _state.update { it.copy(error = "无效的电脑地址", lanSasInline = null) }
                    return@launch
                }
                val token = accountRepo.getToken()
                val pending =
                    withContext(Dispatchers.IO) {
                        runCatching { requestLanDeviceCredential(token, origin, replaceExistingMobile) }
                    }.getOrElse { e ->
                        _state.update { it.copy(lanSasInline = null) }
                        // 设备冲突时暂存替换重试，并记录已有设备名。
                        if (e is MobileDeviceConflictException) {
                            // The retry calls back in with replaceExistingMobile = true so the
                            // host replaces the existing mobile device; it is only stored here,
                            // not run.
                            pendingConflictRetryAction = { connectLanHostInline(host, replaceExistingMobile = true) }
                            _state.update {
                                it.copy(mobileDeviceConflictName = e.existingDeviceName)
                            }
                            return@launch
                        }
                        return@launch fail(e)
                    }
                // If the host approves on the first request, polling is skipped.
                if (pending.status == "approved" && pending.credential != null) {
                    finishInlineApproved(host, origin, pending.credential!!, pending.hostId, pending.hostName, pending.sasCode)
                    return@launch
                }
                val displayName = pending.hostName?.takeIf { it.isNotBlank() } ?: host.displayName
                _state.update {
                    it.copy(
                        lanSasInline =
                            LanSasInlineState.AwaitingApproval(
                                host = host,
                                sasCode = pending.sasCode,
                                hostName = displayName,
                            ),
                    )
                }
                // Polls every 1200 ms and stops only on approval with a credential, rejection,
                // expiry or job cancellation.
                while (isActive) {
                    delay(1200)
                    val result = withContext(Dispatchers.IO) { pollLanDeviceApproval(origin, pending) }
                    // A null result or any other status, such as still pending, falls through and
                    // polls again.
                    when (result?.status) {
                        "approved" -> {
                            // An "approved" status without a credential does not finish; polling
                            // continues until a credential arrives.
                            val cred = result.credential ?: continue
                            val name = result.hostName ?: pending.hostName
                            // A blank SAS in the poll reply falls back to the code from the first
                            // request.
                            val sas = result.sasCode.ifBlank { pending.sasCode }
                            finishInlineApproved(host, origin, cred, result.hostId, name, sas)
                            return@launch
                        }

                        "rejected" -> {
                            _state.update { it.copy(error = "电脑端已拒绝连接", lanSasInline = null) }
                            return@launch
                        }

                        "expired" -> {
                            _state.update { it.copy(error = "确认超时，请重试", lanSasInline = null) }
                            return@launch
                        }
                    }
                }
            }
    }

    fun cancelLanHostInline() {
        lanSasPollJob?.cancel()
        lanSasPollJob = null
        _state.update { it.copy(lanSasInline = null) }
    }

    private suspend fun finishInlineApproved(
        host: DiscoveredLanHost,
        origin: HostOrigin,
        credential: dev.qualatia.remote.v1.DeviceCredential,
        hostId: String,
        hostName: String?,
        sasCode: String,
    ) {
        // The id comes from the reply's hostId, then the discovered host's id, then "host:" plus
        // the origin's String.hashCode(), which is the same for the same origin text.
        val stableId = hostId.takeIf { it.isNotBlank() } ?: host.hostId.orEmpty().ifBlank { "host:${origin.value.hashCode()}" }
        // The token is stored under the same id as the profile.
        credentials.put(stableId, credential.access_token)
        val profile =
            HostProfile(
                id = stableId,
                name = hostName?.takeIf { it.isNotBlank() } ?: host.displayName,
                deviceId = credential.device_id,
                reachability = listOf(StoredReachability(origin.value, if (host.isCloudService) "published" else "lan")),
                activeOrigin = origin.value,
                createdAt = System.currentTimeMillis(),
            )
        upsertProfile(profile, selected = true)
        setAccountLoginRequested(false)
        _state.update { it.copy(error = null, lanSasInline = null, route = Route.Conversations) }
        presentConnectedSasNotice(profile.name, sasCode)
        connect(profile, host.isCloudService)
    }
}
