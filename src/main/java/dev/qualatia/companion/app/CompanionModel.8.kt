package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.MobileDeviceConflictException
import dev.qualatia.companion.PairingInvitation
import dev.qualatia.companion.PairingInvitationParser
import dev.qualatia.companion.ReachabilityTarget
import dev.qualatia.companion.app.data.StreamDisplayPrefs
import dev.qualatia.companion.app.monitor.SystemNotificationAction
import dev.qualatia.companion.app.monitor.SystemNotifier
import dev.qualatia.companion.app.ui.theme.AccentChoice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    private var isAppInForeground = false
    private var pendingConflictRetryAction: (() -> Unit)? = null

    private fun notifyAlertIfAllowed(
        notificationKey: String,
        title: String,
        body: String,
        conversationId: String?,
        actions: List<SystemNotificationAction>,
    ) {
        // Alerts are suppressed only while the app is in the foreground with muting on; in the
        // background they always go through.
        if (isAppInForeground && _state.value.muteForegroundNotifications) return
        SystemNotifier.notifyAlert(
            context = getApplication(),
            notificationKey = notificationKey,
            title = title,
            body = body,
            conversationId = conversationId,
            actions = actions,
        )
    }

    fun setAccent(accent: AccentChoice) {
        _state.update { it.copy(selectedAccent = accent) }
        persist { it.copy(selectedAccent = accent) }
    }

    fun setStreamDisplay(prefs: StreamDisplayPrefs) {
        _state.update { it.copy(streamDisplayPrefs = prefs) }
        persist { it.copy(streamDisplayPrefs = prefs) }
    }

    fun connectSelected() {
        val profile = selectedProfile() ?: return
        viewModelScope.launch { connect(profile) }
    }

    fun selectHost(hostId: String) {
        // Both flags are read before the state update below, which overwrites selectedHostId.
        val changedHost = hostId != _state.value.selectedHostId
        val wasOnline = _state.value.connection == ConnectionState.Online
        persist { it.copy(selectedHostId = hostId) }
        val profile = _state.value.profiles.firstOrNull { it.hostId == hostId }
        _state.update { current ->
            current.copy(
                selectedHostId = hostId,
                selectedProjectId = profile?.selectedProjectId,
                conversations = if (changedHost) emptyList() else current.conversations,
                route = if (changedHost) Route.Folders else current.route,
            )
        }
        // Reselecting the current host while online does not reconnect; a new host, or any host
        // while not online, does.
        if (changedHost || !wasOnline) connectSelected()
    }

    fun pairFromRaw(
        raw: String,
        replaceExistingMobile: Boolean = false,
        nodePreference: CloudNodePreference? = null,
    ) {
        val customNodeConfigured = _state.value.customRelayOrigin.isNotBlank() && _state.value.accountSignedIn
        // A signed-in account with a custom relay origin needs an explicit node choice, so the raw
        // payload is held until confirmPendingNodeChoice or cancelPendingNodeChoice.
        if (nodePreference == null && customNodeConfigured) {
            _state.update {
                it.copy(pendingQrNodeChoiceRaw = raw)
            }
            return
        }
        val effectivePreference = nodePreference ?: CloudNodePreference.Auto
        viewModelScope.launch {
            _state.update {
                it.copy(
                    busy = true,
                    error = null,
                    pendingQrNodeChoiceRaw = null,
                )
            }
            runCatching {
                val invitation = applyNodePreference(PairingInvitationParser.parse(raw), effectivePreference)
                redeemOrMerge(invitation, replaceExistingMobile = replaceExistingMobile)
            }.onFailure { error ->
                if (error is MobileDeviceConflictException) {
                    // The retry reuses the resolved preference, so replacing the existing mobile
                    // device never asks for the node choice again.
                    pendingConflictRetryAction = {
                        pairFromRaw(raw, replaceExistingMobile = true, nodePreference = effectivePreference)
                    }
                    _state.update {
                        it.copy(
                            error = null,
                            busy = false,
                            mobileDeviceConflictDeviceName = error.existingDeviceName,
                        )
                    }
                    // busy is already cleared above; returning skips the shared reset and leaves
                    // no error.
                    return@launch
                } else {
                    fail(error)
                }
            }
            _state.update { it.copy(busy = false) }
        }
    }

    fun confirmPendingNodeChoice(preference: CloudNodePreference) {
        val raw = _state.value.pendingQrNodeChoiceRaw ?: return
        // The next call passes a non-null preference, so it never stashes the payload again.
        _state.update { it.copy(pendingQrNodeChoiceRaw = null) }
        pairFromRaw(raw, replaceExistingMobile = false, nodePreference = preference)
    }

    fun cancelPendingNodeChoice() {
        _state.update { it.copy(pendingQrNodeChoiceRaw = null) }
    }

    // With the custom node chosen, its origin goes first and the built-in cloud relays are dropped.
    private fun applyNodePreference(
        invitation: PairingInvitation,
        preference: CloudNodePreference,
    ): PairingInvitation {
        val custom = normalizeCustomRelayOrigin(_state.value.customRelayOrigin)
        if (preference != CloudNodePreference.CustomNode || custom.isEmpty()) return invitation
        val base = if (custom.contains("/t/")) {
            custom
        } else {
            val cloudHostId = invitation.hostId
            if (cloudHostId.isNullOrBlank()) custom
            else "${custom}/t/${cloudHostId}"
        }
        // An origin that fails to parse leaves the invitation unchanged.
        val customTarget = runCatching {
            ReachabilityTarget(origin = HostOrigin.parse(base), source = "published")
        }.getOrNull() ?: return invitation
        val existingWithoutDuplicate = invitation.reachability
            .filterNot { it.origin.value.contains("cloud-relay-a.example") || it.origin.value.contains("cloud-relay-b.example") }
            .filterNot { it.origin.value == customTarget.origin.value }
        return invitation.copy(
            reachability = listOf(customTarget) + existingWithoutDuplicate,
        )
    }

}
