package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.AccountDesktop
import dev.qualatia.companion.AccountDesktops
import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompanionModel(app: Application) : AndroidViewModel(app) {

    private val accountRepo = QualaTiaAccountRepository(app)

    private val _state = MutableStateFlow(UiState())

    private var connectPollJob: Job? = null

    @Volatile
    private var rawAccountDesktops: List<AccountDesktop> = emptyList()

    /** Lower-cased raw ids of desktops removed by the user. */
    private val removedAccountHostIds =
        ConcurrentHashMap.newKeySet<String>()

    /** Deletes a desktop from the signed-in account. Removes it from UI state right away
     * and deletes its host config in the background. */
    fun removeAccountDesktop(desktop: AccountDesktop) {
        // Compared by raw id, so every form of this desktop's id is filtered out below.
        val raw = AccountDesktops.rawHostId(desktop.hostId)
        // Stored lower-cased with Locale.ROOT so lookups do not depend on the device locale, such
        // as the Turkish dotless i.
        removedAccountHostIds.add(raw.lowercase(Locale.ROOT))

        // Optimistic removal before the network round-trip.
        rawAccountDesktops = rawAccountDesktops.filterNot {
            AccountDesktops.rawHostId(it.hostId).equals(raw, ignoreCase = true)
        }
        _state.update { s ->
            val desktops = s.accountDesktops.filterNot {
                AccountDesktops.rawHostId(it.hostId).equals(raw, ignoreCase = true)
            }
            // Keep the sheet's selection if it still exists, otherwise fall back to the first desktop.
            val sheet = s.desktopConnect?.let { connect ->
                val selected = connect.selectedHostId
                connect.copy(
                    selectedHostId =
                        if (selected != null && desktops.any { it.hostId == selected }) {
                            selected
                        } else {
                            desktops.firstOrNull()?.hostId
                        },
                )
            }
            s.copy(accountDesktops = desktops, desktopConnect = sheet)
        }

        // The state update above has already hidden the desktop, so the UI never waits on this
        // delete. It is cancelled if the model is cleared.
        viewModelScope.launch {
            accountRepo.deleteHostConfig(raw)
        }
    }

    fun retryDesktopConnect() {
        // Does nothing unless the sheet is in a Failed stage. Without a retry target, the sheet is
        // reopened from the start.
        val stage = _state.value.desktopConnect?.stage as? DesktopConnectStage.Failed ?: return
        val target = stage.retryTarget
        if (target != null) {
            connectDesktopTarget(target)
        } else {
            openDesktopConnect()
        }
    }

    /** LAN origin when this account desktop is also discovered locally. */
    fun lanOriginFor(desktop: AccountDesktop): String? =
        _state.value.discoveredHosts.firstOrNull { h ->
            !h.isCloudService &&
                AccountDesktops.rawHostId(h.hostId ?: "").equals(desktop.hostId, ignoreCase = true)
        }?.origin

    /** Connects the account desktop selected in the desktop connect sheet, or the first one. */
    fun connectSelectedAccountDesktop() {
        val s = _state.value
        val selected = s.desktopConnect?.selectedHostId
            ?: s.accountDesktops.firstOrNull()?.hostId
        // If the selected id is no longer in the list, the first desktop is used. With no desktops
        // at all, nothing happens.
        val desktop = s.accountDesktops.firstOrNull { it.hostId == selected }
            ?: s.accountDesktops.firstOrNull()
            ?: return
        connectDesktopTarget(DesktopConnectTarget.Account(desktop))
    }

    /** Connects a discovered LAN host from the desktop connect sheet. */
    fun connectLanHostInSheet(host: DiscoveredLanHost) {
        connectDesktopTarget(DesktopConnectTarget.Lan(host))
    }

    /**
     * Reuses the open sheet or creates one preselecting the target's desktop. It always clears
     * autoStartupBlocked and mobileReplaceGate, so a stage change never leaves a stale replace
     * prompt.
     */
    private fun connectDesktopTargetSetStage(
        target: DesktopConnectTarget,
        stage: DesktopConnectStage?,
    ) {
        _state.update { s ->
            val current = s.desktopConnect
                ?: DesktopConnectSheet(
                    selectedHostId =
                        when (target) {
                            is DesktopConnectTarget.Account ->
                                target.desktop.hostId
                            else -> s.accountDesktops.firstOrNull()?.hostId
                        },
                )
            s.copy(
                desktopConnect = current.copy(stage = stage),
                autoStartupBlocked = false,
                mobileReplaceGate = null,
            )
        }
    }

    /**
     * Connects to one desktop and polls until its session is up.
     *
     * [replaceExistingMobile] is only set true after the user confirms in the UI.
     */
    fun connectDesktopTarget(
        target: DesktopConnectTarget,
        replaceExistingMobile: Boolean = false,
        silentUntilNeeded: Boolean = false,
    ) {
        // Each call supersedes the previous attempt, so only one poll loop writes the sheet stage
        // at a time.
        connectPollJob?.cancel()
        connectPollJob =
            viewModelScope.launch {
                // return@launch inside this block ends the whole coroutine. Polling below is
                // reached only when the start step reported ok.
                run {
                    // Goes through connectDesktopTargetSetStage, which keeps an open sheet's
                    // selection. The non-silent branch replaces the sheet entirely.
                    if (silentUntilNeeded) {
                        // Stay on screen and only update the sheet stage.
                        connectDesktopTargetSetStage(
                            target = target,
                            stage = DesktopConnectStage.Starting(
                                when (target) {
                                    is DesktopConnectTarget.Lan ->
                                        "Casting to ${target.host.name}…"
                                    is DesktopConnectTarget.Account ->
                                        "Casting to ${target.desktop.displayName()}…"
                                },
                            ),
                        )
                    } else {
                        val label =
                            when (target) {
                                is DesktopConnectTarget.Lan -> target.host.name
                                is DesktopConnectTarget.Account ->
                                    target.desktop.displayName()
                            }
                        // Builds a fresh sheet, discarding any previous selection and stage.
                        // Account targets preselect their own desktop; LAN targets fall back to
                        // the first account desktop.
                        _state.update {
                            it.copy(
                                autoStartupBlocked = false,
                                desktopConnect =
                                    DesktopConnectSheet(
                                        selectedHostId =
                                            when (target) {
                                                is DesktopConnectTarget.Account ->
                                                    target.desktop.hostId
                                                else -> it.accountDesktops
                                                    .firstOrNull()
                                                    ?.hostId
                                            },
                                        stage = DesktopConnectStage.Starting(label = label),
                                    ),
                            )
                        }
                    }

                    // The device name falls back to a fixed label when Build.MODEL is null or
                    // blank.
                    val stableId = QualaTiaSignin.stableDeviceId(getApplication<Application>())
                    val deviceName =
                        android.os.Build.MODEL?.trim()?.takeIf { it.isNotEmpty() }
                            ?: "Mobile device"

                    // Clears any earlier replace prompt before this attempt, so a stale gate is
                    // not shown alongside the new result.
                    _state.update { it.copy(mobileReplaceGate = null) }
                    val ok =
                        if (replaceExistingMobile) {
                            // Takeover already confirmed by the user.
                            startQualatiaTakeoverAfterConfirm(
                                target,
                                stableId,
                                deviceName,
                                closeSheet = !silentUntilNeeded,
                            )
                        } else {
                            when (target) {
                                is DesktopConnectTarget.Lan -> {
                                    // The inline LAN connect is always treated as started. A LAN
                                    // failure therefore surfaces only through the poll timeout
                                    // below.
                                    connectLanHostInline(target.host, replaceExistingMobile = false)
                                    true
                                }
                                is DesktopConnectTarget.Account ->
                                    startAccountDesktopConnect(target.desktop, replaceExistingMobile = false)
                            }
                        }

                    if (!ok) {
                        // A failed start is not reported while some cast session is already live.
                        // In silent mode the sheet shows Connected; otherwise state is left as it
                        // is.
                        if (hasAnyLiveCastSession()) {
                            if (silentUntilNeeded) {
                                connectDesktopTargetSetStage(
                                    target,
                                    DesktopConnectStage.Connected(
                                        label =
                                            when (target) {
                                                is DesktopConnectTarget.Lan ->
                                                    target.host.name
                                                is DesktopConnectTarget.Account ->
                                                    target.desktop.displayName()
                                            },
                                    ),
                                )
                            }
                            return@launch
                        }
                        // The notice message is preferred so the specific reason reaches the
                        // sheet. replaceTarget is filled only when that message asks to replace
                        // the existing mobile, which is what offers the takeover choice.
                        val msg =
                            _state.value.localControlNotice?.message
                                ?: "Could not connect to this desktop."
                        if (silentUntilNeeded) {
                            connectDesktopTargetSetStage(
                                target,
                                DesktopConnectStage.Failed(
                                    message = msg,
                                    retryTarget = target,
                                    replaceTarget = if (isReplaceExistingMobileMessage(msg)) target else null,
                                ),
                            )
                        } else {
                            _state.update {
                                it.copy(
                                    desktopConnect = DesktopConnectSheet(
                                        selectedHostId = it.accountDesktops.firstOrNull()?.hostId,
                                        stage = DesktopConnectStage.Failed(
                                            message = msg,
                                            retryTarget = target,
                                            replaceTarget = if (isReplaceExistingMobileMessage(msg)) target else null,
                                        ),
                                    )
                                )
                            }
                        }
                        return@launch
                    }
                }

                // Poll for handshake completion (LAN route may be embedded in local session).
                var tries = 0
                // Only Account targets use this: the LAN branch of desktopSessionConnected returns
                // before it is read. It stays null for a LAN host without a hostId.
                val targetHostId =
                    when (target) {
                        is DesktopConnectTarget.Account ->
                            AccountDesktops.rawHostId(target.desktop.hostId)
                        is DesktopConnectTarget.Lan ->
                            target.host.hostId?.let { AccountDesktops.rawHostId(it) }
                    }
                // Needs either a non-empty endpoint list or ONLINE status. A LAN target also needs
                // an endpoint route whose origin matches the host's origin, ignoring case. A LAN
                // host without an origin never counts as connected, and ONLINE status alone never
                // satisfies a LAN target.
                fun desktopSessionConnected(): Boolean {
                    val eps = _connectedEndpoints.value
                    val connected =
                        eps.isNotEmpty() ||
                            _state.value.status == PresenceStatus.ONLINE
                    if (!connected) return false
                    if (target is DesktopConnectTarget.Lan) {
                        val origin = target.host.origin ?: return false
                        return eps.any {
                            it.routes.any { r -> r.origin.equals(origin, ignoreCase = true) }
                        }
                    }
                    // Require this host's endpoint id when known so a stale endpoint list is never trusted.
                    if (targetHostId != null) {
                        // Both sides go through rawHostId before comparing, so a prefixed and an
                        // unprefixed form of the same id still match.
                        if (eps.none { ep ->
                                AccountDesktops.rawHostId(ep.hostId ?: "") == targetHostId
                            }
                        ) {
                            return false
                        }
                    }
                    return true
                }

                // Polls every 150 ms for up to 400 tries, so giving up takes at least 60 s (400 ×
                // 150 ms). Each try that passes the first check adds another 200 ms.
                while (tries < 400) {
                    kotlinx.coroutines.delay(150)
                    if (desktopSessionConnected()) {
                        // Re-verify once after a short settle: the first connected
                        // frame after a takeover can briefly precede the endpoint list.
                        kotlinx.coroutines.delay(200)
                        if (desktopSessionConnected()) {
                            if (silentUntilNeeded) {
                                val name =
                                    when (target) {
                                        is DesktopConnectTarget.Lan -> target.host.name
                                        is DesktopConnectTarget.Account ->
                                            target.desktop.displayName()
                                    }
                                connectDesktopTargetSetStage(
                                    target,
                                    DesktopConnectStage.Connected(label = name),
                                )
                            } else {
                                // On success, a non-silent connect closes the sheet.
                                _state.update { it.copy(desktopConnect = null) }
                            }
                            return@launch
                        }
                    }
                    tries++
                }

                // After the timeout, any live cast session suppresses the error, even one not
                // matching this target.
                if (hasAnyLiveCastSession()) return@launch

                val msg =
                    _state.value.localControlNotice?.message
                        ?: "Still connecting to ${if (target is DesktopConnectTarget.Lan) target.host.name else "the desktop"}…"
                if (silentUntilNeeded) {
                    connectDesktopTargetSetStage(
                        target,
                        DesktopConnectStage.Failed(
                            message = msg,
                            retryTarget = target,
                            replaceTarget = if (isReplaceExistingMobileMessage(msg)) target else null,
                        ),
                    )
                } else {
                    _state.update { s ->
                        val sheetOpen = s.desktopConnectOpen
                        // A timeout error is shown only when the sheet is closed. If it is still
                        // open, its current stage is kept.
                        if (!sheetOpen) {
                            s.copy(
                                desktopConnect = DesktopConnectSheet(
                                    selectedHostId = s.accountDesktops.firstOrNull()?.hostId,
                                    stage = DesktopConnectStage.Failed(
                                        message = msg,
                                        retryTarget = target,
                                        replaceTarget = if (isReplaceExistingMobileMessage(msg)) target else null,
                                    ),
                                ),
                            )
                        } else {
                            s
                        }
                    }
                }
            }
    }

}
