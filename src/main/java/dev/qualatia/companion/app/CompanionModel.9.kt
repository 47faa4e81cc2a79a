package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.MobileDeviceConflictException
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.PairingInvitation
import dev.qualatia.companion.PairingInvitationParser
import dev.qualatia.companion.ReachabilityTarget
import dev.qualatia.companion.app.data.ProfileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionModel(application: Application) : AndroidViewModel(application) {
    internal var pendingConflictRetryAction: (() -> Unit)? = null
    private val profiles = ProfileStore(application)
    private val _state = MutableStateFlow(UiState())

    fun pairManual(origin: String, token: String, replaceExistingMobile: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(flash = null, busy = true) }
            runCatching {
                val code = token.trim()
                // Tokens that are already a full invitation (either prefix, or JSON) are parsed
                // directly, and the candidate discovery below is skipped.
                if (code.startsWith("qualatia-pairing:") || code.startsWith("dimo-pairing:") || code.startsWith("{")) {
                    val invitation = PairingInvitationParser.parse(code)
                    redeemOrMerge(invitation, replaceExistingMobile)
                    return@runCatching
                }
                // Candidate origins, in priority order: the typed origin first.
                val orderedCandidates = LinkedHashSet<String>()
                // A blank typed origin adds no candidate.
                origin.trim().ifEmpty { null }?.let {
                    orderedCandidates.add(PairingClient.migrateLegacyRelayOrigin(it))
                }
                // Last successful origins of the known profiles.
                val nearEndpoints = _state.value.profiles
                    .mapNotNull { it.lastSuccessOrigin }
                    .map { PairingClient.migrateLegacyRelayOrigin(it) }

                val rendezvousOrigins = withContext(Dispatchers.IO) { codeRendezvous(code, nearEndpoints) }
                rendezvousOrigins
                    .mapTo(orderedCandidates) { PairingClient.migrateLegacyRelayOrigin(it) }

                // The set keeps first insertion order, so an origin seen again keeps its earlier
                // priority: typed, rendezvous, LAN-discovered, active, then last-success origins.
                val lanAvailable = isLanTransportAvailable()
                if (lanAvailable) {
                    for (lhost in _state.value.discoveredHosts) {
                        orderedCandidates.add(lhost.origin)
                    }
                }
                val activeAfterHot = _state.value.activeOrigin?.takeIf { rawOrigin -> rawOrigin.isNotBlank() }
                if (activeAfterHot != null) {
                    orderedCandidates.add(PairingClient.migrateLegacyRelayOrigin(activeAfterHot))
                }
                nearEndpoints.forEach { orderedCandidates.add(it) }

                // Nothing known yet: fall back to a LAN scan.
                if (orderedCandidates.isEmpty() && lanAvailable) {
                    val isEmulator = isEmulator()
                    // The scan runs only when no other source gave an origin and LAN transport is
                    // available.
                    for (lh in withContext(Dispatchers.IO) { autoFound(isEmulator) }) {
                        orderedCandidates.add(lh.origin)
                    }
                }

                val targetsForMobile = buildList {
                    for (u in orderedCandidates) {
                        // Origins that HostOrigin.parse rejects are dropped one by one instead of
                        // failing the whole pairing.
                        runCatching {
                            add(ReachabilityTarget(origin = HostOrigin.parse(u), source = "manual"))
                        }
                    }
                }
                // This throw reaches onFailure and is reported through fail.
                if (targetsForMobile.isEmpty()) error("未发现在线电脑，请先确认电脑端在线")

                // The code is uppercased only on this path, not for parsed invitations.
                val invitation = PairingInvitation(
                    protocolVersion = null, documentType = "companion", issuedAt = null,
                    expiresAt = null, code = code.uppercase(), reachabilityTargets = targetsForMobile,
                )
                redeemOrMerge(invitation, replaceExistingMobile)
            }.onFailure { e ->
                if (e is MobileDeviceConflictException) {
                    // Ask the user to confirm replacing the existing device, then retry.
                    pendingConflictRetryAction = { pairManual(origin, token, true) }
                    _state.update {
                        it.copy(flash = null, busy = false, existingDeviceName = e.existingDeviceName)
                    }
                    return@launch
                }
                fail(e)
            }
            _state.update { it.copy(busy = false) }
        }
    }
}
