/*
 * Connects the phone to one desktop, chosen either from the LAN host list or from the account's
 * desktop list. connectDesktopTargetBlock builds an ordered list of candidate origins, each tagged
 * "lan" or "published". If a saved account token matches the desktop, it connects with that token
 * directly. Otherwise it asks each origin in turn for a connect request, then either adopts an
 * immediate approval or polls until the desktop decides. adoptApprovedConnection stores the
 * credential, writes and selects a HostProfile, and calls connect. Both functions report progress
 * through the shared _state flow: background flags when silentUntilNeeded is true,
 * DesktopConnectStage values otherwise.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.AccountDesktops
import dev.qualatia.companion.AccountLinkException
import dev.qualatia.companion.AccountLinkFailure
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.DeviceConnectRequestResult
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.MobileDeviceConflictException
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.data.StoredReachability
import dev.qualatia.companion.app.monitor.SystemNotifier
import dev.qualatia.remote.v1.DeviceCredential

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun CompanionModel.connectDesktopTargetBlock(
    silentUntilNeeded: Boolean,
    target: DesktopConnectTarget,
    replaceExistingMobile: Boolean,
) {
    // Silent mode only raises the background auto-connect flags and names the host, so the caller
    // sees no stage until a failure or prompt needs one.
    if (silentUntilNeeded) {
        _state.update { it.copy(isAutoConnectingInBackground = true, autoConnectingHostName = target.displayName) }
    } else {
        connectDesktopTargetSetStage(target, DesktopConnectStage.Connecting(target))
    }
    // Order matters: the request loop tries candidates front to back, and the saved-token path
    // uses the first one. So a LAN origin, when found, is preferred over the relay. For a Lan
    // target, an unparsable origin leaves the list empty.
    val candidates: List<Pair<HostOrigin, String>> =
        when (target) {
            is DesktopConnectTarget.Lan -> listOfNotNull(
                runCatching { HostOrigin.parse(target.host.origin) }.getOrNull()?.let {
                    // A LAN-listed host that is a cloud service is tagged "published", so it
                    // counts as relay for allowCloudSwitch.
                    it to if (target.host.isCloudService) "published" else "lan"
                },
            )
            is DesktopConnectTarget.Account -> buildList {
                // The LAN origin comes from what is already known for this desktop; only when none
                // is known does a fresh scan run, and only while LAN transport is available.
                if (isLanTransportAvailable()) {
                    var lanOrigin = lanOriginFor(target.desktop)
                    if (lanOrigin == null) {
                        val emulator = isEmulator()
                        val scanned = withContext(Dispatchers.IO) { scanLanHostsForDesktop(emulator) }
                        if (scanned.isNotEmpty()) {
                            _state.update { current ->
                                val deduped = if (rawAccountDesktops.isEmpty() && current.accountDesktops.isEmpty()) {
                                    current.accountDesktops
                                } else {
                                    val latestDesktops = rawAccountDesktops.ifEmpty { current.accountDesktops }
                                    filterAndDeduplicateAccountDesktops(
                                        latestDesktops,
                                        scanned,
                                        current.profiles,
                                    )
                                }
                                current.copy(
                                    accountDesktops = deduped,
                                    discoveredHosts = scanned,
                                )
                            }
                            // A scanned host matches when its raw host id equals the desktop's id
                            // ignoring case; cloud-service hosts are skipped so this slot stays a
                            // true LAN origin.
                            lanOrigin = scanned.firstOrNull {
                                !it.isCloudService &&
                                    AccountDesktops.rawHostId(it.hostId.orEmpty())
                                        .equals(target.desktop.hostId, ignoreCase = true)
                            }?.origin
                        }
                    }
                    lanOrigin?.let {
                        runCatching { HostOrigin.parse(it) }.getOrNull()?.let { origin ->
                            add(origin to "lan")
                        }
                    }
                }
                val assignedRelay = _state.value.accountOverview
                // The relay origin is added when no account overview is loaded yet or when the
                // overview allows the cloud relay. Without an assigned server, the default
                // official relay base is used.
                if (assignedRelay == null || assignedRelay.canUseCloudRelay) {
                    val tenantOrigin = AccountDesktops.tenantOrigin(
                        AccountDesktops.relayBase(
                            assignedRelay?.assignedRelayServer,
                            PairingClient.DEFAULT_OFFICIAL_RELAY_BASE,
                        ),
                        target.desktop.hostId,
                    )
                    // The relay base is remembered only when the tenant origin parses; an
                    // unparsable origin adds no relay candidate.
                    runCatching { HostOrigin.parse(tenantOrigin) }.getOrNull()?.let { origin ->
                        PairingClient.rememberRelayBase(origin.value)
                        add(origin to "published")
                    }
                }
            }
        }
    // No candidates means neither LAN nor relay is usable; silent mode just clears its flags,
    // while visible mode shows a fixed failure message.
    if (candidates.isEmpty()) {
        if (silentUntilNeeded) {
            _state.update { it.copy(isAutoConnectingInBackground = false, autoConnectingHostName = null) }
        } else {
            connectDesktopTargetSetStage(target, DesktopConnectStage.Failed("当前不在同一 Wi-Fi，且账号未开通云服务", target))
        }
        return
    }
    // Reuse a saved account token for this desktop before requesting a new pairing.
    if (target is DesktopConnectTarget.Account) {
        val desktop = target.desktop
        // Unlike the scan match above, this compares raw host ids exactly, and it skips entries
        // whose token is blank.
        val savedHost = _state.value.accountSavedHosts.firstOrNull {
            AccountDesktops.rawHostId(it.hostId) == desktop.hostId && !it.accessToken.isBlank()
        }
        if (savedHost != null) {
            // The credential is keyed by an existing profile's full hostId when there is one, so
            // it lines up with the profile that connect will use.
            val resolvedHostId = _state.value.profiles
                .firstOrNull { AccountDesktops.rawHostId(it.hostId) == desktop.hostId }
                ?.hostId
                ?: desktop.hostId
            credentials.put(resolvedHostId, savedHost.accessToken)
            val origin = candidates.first()
            val existingProfile = _state.value.profiles
                .firstOrNull { AccountDesktops.rawHostId(it.hostId) == desktop.hostId }
            val baseProfile = existingProfile
                ?: HostProfile(
                    hostId = resolvedHostId,
                    name = desktop.displayName,
                    deviceId = savedHost.deviceId.ifBlank { savedHost.profileId },
                    reachability = emptyList(),
                    lastSuccessOrigin = null,
                    lastSyncAt = System.currentTimeMillis(),
                )
            // Fresh candidates come before stored entries, and distinctBy keeps the first per
            // origin. For example, a candidate "lan" for origin X wins over a stored "published"
            // for X.
            val mergedReachability = (
                candidates.map {
                    StoredReachability(origin = it.first.value, kind = it.second)
                } + baseProfile.reachability
            )
                .distinctBy { it.origin }
            // Cloud switching is allowed only when some candidate is a "published" (relay) origin.
            val historicalCloud = candidates.any { it.second == "published" }
            val updated = baseProfile.copy(
                reachability = mergedReachability,
                lastSuccessOrigin = origin.first.value,
            )
            upsertProfile(updated, select = true)
            connect(updated, allowCloudSwitch = historicalCloud)
            // Once the profile exists, the saved-token attempt is final. Online clears the connect
            // state; any other result ends as a failure or a silent reset, and no new pairing is
            // requested.
            val currentProfile = _state.value.profiles.firstOrNull { it.hostId == resolvedHostId }
            if (currentProfile != null) {
                if (_state.value.connection == ConnectionState.Online) {
                    _state.update {
                        it.copy(desktopConnect = null, isAutoConnectingInBackground = false, autoConnectingHostName = null)
                    }
                    return
                }
                if (silentUntilNeeded) {
                    _state.update { it.copy(isAutoConnectingInBackground = false, autoConnectingHostName = null) }
                } else {
                    val reason = _state.value.connectionFailureReason ?: "电脑离线"
                    connectDesktopTargetSetStage(target, DesktopConnectStage.Failed(reason, target))
                }
                return
            } else {
                // The profile is gone: drop the saved host and pair afresh below.
                _state.update {
                    it.copy(
                        selectedHostId = null,
                        connectionFailureReason = null,
                        accountSavedHosts = it.accountSavedHosts - savedHost,
                    )
                }
            }
        }
    }
    // After the loop, usedOrigin and usedTransport hold the origin that produced pending. If none
    // did, they hold the last origin tried.
    var lastError: Throwable? = null
    var usedOrigin: HostOrigin? = null
    var usedTransport = "lan"
    var pending: DeviceConnectRequestResult? = null
    val accountBearer = accountRepo.token
    for ((origin, transportHint) in candidates) {
        usedOrigin = origin
        usedTransport = transportHint
        val attempt = withContext(Dispatchers.IO) {
            requestDesktopConnect(this@connectDesktopTargetBlock, origin, replaceExistingMobile, accountBearer)
        }
        val result = attempt.getOrNull()
        if (result != null) {
            pending = result
            break
        }
        lastError = attempt.exceptionOrNull()
        // A successful attempt with no result carries no exception, so it simply moves on to the
        // next origin.
        val ex = lastError ?: continue
        // A device conflict stops all attempts. The retry action re-runs visibly with
        // replaceExistingMobile set, and pendingConflictDeviceName lets the UI ask the user first.
        if (ex is MobileDeviceConflictException) {
            _state.update { it.copy(isAutoConnectingInBackground = false, autoConnectingHostName = null) }
            pendingConflictRetryAction = {
                connectDesktopTarget(target, replaceExistingMobile = true, silentUntilNeeded = false)
            }
            _state.update {
                it.copy(pendingConflictDeviceName = ex.existingDeviceName)
            }
            return
        }
        if (ex is AccountLinkException) {
            // An invalid account token signs the account out and returns without setting a failure
            // stage.
            if (ex.failure == AccountLinkFailure.AccountTokenInvalid) {
                _state.update { it.copy(isAutoConnectingInBackground = false, autoConnectingHostName = null) }
                signOutAccount()
                return
            }
            // For these three failures, the same origin is retried without the bearer. If that
            // also fails, lastError keeps the account error and the next origin is tried.
            if (
                ex.failure == AccountLinkFailure.AccountMismatch ||
                ex.failure == AccountLinkFailure.HostAccountSignedOut ||
                ex.failure == AccountLinkFailure.VerificationUnavailable
            ) {
                // Retry this origin without the account token.
                val fallback = withContext(Dispatchers.IO) {
                    requestDesktopConnectUnauth(this@connectDesktopTargetBlock, origin, replaceExistingMobile)
                }
                val fallbackResult = fallback.getOrNull()
                if (fallbackResult != null) {
                    pending = fallbackResult
                    break
                }
            }
        }
    }
    val workingOrigin = usedOrigin
    val pendingJob = pending
    if (workingOrigin == null || pendingJob == null) {
        if (silentUntilNeeded) {
            _state.update { it.copy(autoConnectingHostName = null, isAutoConnectingInBackground = false) }
        } else {
            // The message comes from the last recorded error, or a default when every attempt
            // failed without an exception.
            val err = lastError?.let(::desktopConnectErrorMessage) ?: "无法连接到电脑，请确认电脑端在线"
            connectDesktopTargetSetStage(target, DesktopConnectStage.Failed(err, target))
        }
        return
    }
    // The desktop may approve at once, for example for a trusted account, so polling is skipped.
    if (pendingJob.status == "approved" && pendingJob.credential != null) {
        adoptApprovedConnection(
            workingOrigin,
            usedTransport,
            candidates,
            target,
            silentUntilNeeded,
            pendingJob.credential!!,
            pendingJob.hostId,
            pendingJob.hostName,
            pendingJob.sasCode,
        )
        return
    }
    // The desktop's reported name is shown unless it is generic; otherwise the target's own
    // display name is used.
    val initialDisplayName = pendingJob.hostName?.takeUnless { AccountDesktops.isGenericHostName(it) } ?: target.displayName
    connectDesktopTargetSetStage(
        target,
        DesktopConnectStage.AwaitingApproval(
            target,
            pendingJob.sasCode,
            initialDisplayName,
        ),
    )
    // Poll until the desktop approves, rejects or lets the request expire.
    while (currentCoroutineContext().isActive) {
        // Polls every 1200 ms. A null poll result, an approval without a credential, or any other
        // status just waits for the next round. Cancellation ends the loop with no stage change.
        delay(1200)
        val next = withContext(Dispatchers.IO) {
            pollDesktopConnect(this@connectDesktopTargetBlock, workingOrigin, pendingJob)
        } ?: continue
        when (next.status) {
            "approved" -> {
                val credential = next.credential ?: continue
                adoptApprovedConnection(
                    workingOrigin,
                    usedTransport,
                    candidates,
                    target,
                    silentUntilNeeded,
                    credential,
                    next.hostId,
                    next.hostName ?: pendingJob.hostName,
                    next.sasCode.ifBlank { pendingJob.sasCode },
                )
                return
            }
            "rejected" -> {
                // Rejection and expiry set a Failed stage even in silent mode, unlike the earlier
                // failure paths.
                connectDesktopTargetSetStage(target, DesktopConnectStage.Failed("电脑端已拒绝连接", target))
                return
            }
            "expired" -> {
                connectDesktopTargetSetStage(target, DesktopConnectStage.Failed("确认超时，请重试", target))
                return
            }
        }
    }
}

/**
 * Turns an approved credential into a stored, selected profile and starts the live connection. It
 * is called both for an immediate approval and after polling.
 */
private suspend fun CompanionModel.adoptApprovedConnection(
    origin: HostOrigin,
    transport: String,
    candidates: List<Pair<HostOrigin, String>>,
    target: DesktopConnectTarget,
    silentUntilNeeded: Boolean,
    credential: DeviceCredential,
    hostIdHint: String?,
    hostNameHint: String?,
    sasCode: String,
) {
    // The host id falls back in order: the desktop's hint, then the target's hostId, then "host:"
    // followed by the hash code of the origin string.
    val resolvedHostId = hostIdHint.orEmpty().ifBlank { target.hostId.orEmpty() }
        .ifBlank { "host:${origin.value.hashCode()}" }
    credentials.put(resolvedHostId, credential.access_token)
    // The working origin goes first with its transport, so distinctBy keeps its kind over a
    // candidate entry with the same origin.
    val mergedReachability = (
        listOf(StoredReachability(origin = origin.value, kind = transport)) +
            candidates.map { StoredReachability(origin = it.first.value, kind = it.second) }
        ).distinctBy { it.origin }
    val profile = HostProfile(
        hostId = resolvedHostId,
        name = hostNameHint?.takeUnless { AccountDesktops.isGenericHostName(it) } ?: target.displayName,
        deviceId = credential.device_id,
        reachability = mergedReachability,
        lastSuccessOrigin = origin.value,
        lastSyncAt = System.currentTimeMillis(),
    )
    upsertProfile(profile, select = true)
    // The account login request flag is cleared. A user still on the manual pairing route is moved
    // to Conversations; other routes are kept.
    setAccountLoginRequested(false)
    _state.update { state ->
        state.copy(
            desktopConnect = null,
            isAutoConnectingInBackground = false,
            autoConnectingHostName = null,
            error = null,
            route = if (state.route == Route.ManualPair) Route.Conversations else state.route,
        )
    }
    // The SAS code is shown both in the app and as a system notification, so the user can match it
    // against the desktop.
    presentConnectedSasNotice(profile.name, sasCode)
    SystemNotifier.notifyStatus(getApplication(), "已连接电脑", "${profile.name} · 连接码 $sasCode")
    val historicalCloud = candidates.any { it.second == "published" }
    connect(profile, allowCloudSwitch = historicalCloud)
    // The background flags were already cleared above, so in silent mode a failed connect leaves
    // no visible trace.
    if (_state.value.connection != ConnectionState.Online && !silentUntilNeeded) {
        val reason = _state.value.connectionFailureReason ?: "电脑离线"
        connectDesktopTargetSetStage(target, DesktopConnectStage.Failed(reason, target))
    }
}
