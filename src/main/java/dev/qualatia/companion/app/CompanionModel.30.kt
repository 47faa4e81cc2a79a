package dev.qualatia.companion.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.AccountDesktops
import dev.qualatia.companion.AuthRequiredException
import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.app.data.CredentialStore
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.data.ProfileStore
import dev.qualatia.companion.app.data.StoredReachability
import dev.qualatia.companion.app.data.StoredState
import dev.qualatia.companion.app.data.QualaTiaAccountException
import dev.qualatia.companion.app.data.QualaTiaSyncableHostProfile
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("dimo_companion", Context.MODE_PRIVATE)
    private val profiles = ProfileStore(preferences)
    private val credentials = CredentialStore(application)
    private val api = HostApi()
    private val _state = MutableStateFlow(UiState())

    private fun mergeRemoteAccountProfiles(remoteSaved: List<QualaTiaSyncableHostProfile>) {
        val localRelay = PairingClient.DEFAULT_OFFICIAL_RELAY_BASE.trimEnd(*charArrayOf())
        val current = _state.value.profiles.toMutableList()
        var mutated = false
        for (i in current.indices) {
            val migrated = migrateProfileOrigins(current[i])
            if (migrated != current[i]) {
                current[i] = migrated
                mutated = true
            }
        }
        for (saved in remoteSaved) {
            if (saved.accessToken.isBlank()) continue
            val rawHostId = AccountDesktops.rawHostId(saved.hostId.ifBlank { saved.profileId })
            if (rawHostId.isBlank() || AccountDesktops.isPlaceholderHostId(rawHostId)) continue
            var origin = PairingClient.migrateLegacyRelayOrigin(saved.origin.trim().trimEnd(*charArrayOf()))
            if (origin.isBlank() || origin.contains("") || origin.contains("localhost")) {
                if (saved.hostId.isNotBlank() && localRelay.isNotEmpty()) {
                    origin = localRelay + "" + AccountDesktops.rawHostId(saved.hostId)
                }
            }
            origin = PairingClient.migrateLegacyRelayOrigin(origin)
            if (origin.isBlank()) continue
            // Skip hosts already known locally by id or by any of their origins
            val duplicate = current.any {
                it.lastSuccessOrigin == origin ||
                    AccountDesktops.rawHostId(it.hostId) == rawHostId ||
                    it.reachability.any { reachability -> reachability.origin == origin }
            }
            if (duplicate) continue
            credentials.put(rawHostId, saved.accessToken)
            current += HostProfile(
                hostId = rawHostId,
                name = saved.name.takeUnless(AccountDesktops::isGenericHostName).orEmpty(),
                deviceId = saved.deviceId.ifBlank { saved.profileId },
                reachability = listOf(StoredReachability(origin, "published")),
                lastSuccessOrigin = origin,
                lastSyncAt = System.currentTimeMillis(),
            )
            mutated = true
        }
        if (!mutated) return
        val selected = _state.value.selectedHostId ?: current.firstOrNull()?.hostId
        persist { it.copy(profiles = current, selectedHostId = selected) }
        _state.update { it.copy(profiles = current, selectedHostId = selected) }
    }

    private fun exportSyncableProfiles(): List<QualaTiaSyncableHostProfile> {
        val now = Instant.now().toString()
        val latestByHost = linkedMapOf<String, Pair<Long, QualaTiaSyncableHostProfile>>()
        _state.value.profiles.forEach { profile ->
            val token = credentials.get(profile.hostId)?.takeIf { it.isNotBlank() } ?: return@forEach
            val origin = (profile.lastSuccessOrigin ?: profile.reachability.firstOrNull()?.origin)
                ?.let(PairingClient::migrateLegacyRelayOrigin)
                ?: return@forEach
            val rawHostId = AccountDesktops.rawHostId(profile.hostId)
            if (rawHostId.isBlank() || AccountDesktops.isPlaceholderHostId(rawHostId)) return@forEach
            val syncable = QualaTiaSyncableHostProfile(
                hostId = rawHostId,
                deviceId = profile.deviceId?.takeIf { it.isNotBlank() } ?: rawHostId,
                profileId = rawHostId,
                name = profile.name,
                origin = origin,
                protocol = "http",
                relayNodeId = profile.deviceId?.takeIf { it.isNotBlank() } ?: rawHostId,
                accessToken = token,
                createdAt = now,
                updatedAt = now,
            )
            val timestamp = profile.lastSyncAt ?: 0L
            val previous = latestByHost[rawHostId]
            if (previous == null || timestamp >= previous.first) latestByHost[rawHostId] = timestamp to syncable
        }
        return latestByHost.values.map { it.second }
    }

    private fun describeAccountError(err: Throwable): String {
        if (err is QualaTiaAccountException) {
            return when (err.code) {
                "network" -> "无法连接到 Dimo 账号服务，请检查网络后重试"
                "signed_out" -> ""
                else -> "" + err.code + ""
            }
        }
        return err.message ?: ""
    }

    private fun persist(transform: (StoredState) -> StoredState) {
        val value = _state.value
        val next = transform(
            StoredState(
                value.selectedHostId,
                value.profiles,
                value.appearance,
                value.streamDisplay,
                value.accent,
                value.language,
                value.confirmHighRiskApproval,
                value.muteForegroundNotifications,
                value.customRelayOrigin,
            )
        )
        viewModelScope.launch(Dispatchers.IO) { profiles.save(next) }
    }

    private fun selectedProfile(): HostProfile? = _state.value.profiles.firstOrNull { it.hostId == _state.value.selectedHostId }
    private fun selectedConversation(id: String): ConversationSummary? {
        val state = _state.value
        return state.conversations.firstOrNull { it.id == id }
    }

    internal fun live(): Pair<HostOrigin, String> {
        val profile = selectedProfile() ?: error("")
        val origin = _state.value.activeOrigin ?: profile.lastSuccessOrigin ?: error("没有可用地址")
        val token = credentials.get(profile.hostId) ?: throw AuthRequiredException()
        return HostOrigin.parse(origin) to token
    }
    fun activeWorkspaceIdForProject(projectId: String?): String {
        val state = _state.value
        val project = projectId ?: state.selectedProjectId ?: state.catalog?.projects?.firstOrNull()?.id
        return state.catalog?.workspaces
            ?.firstOrNull { project == null || it.projectId == project }
            ?.id
            ?: state.conversations.firstOrNull()?.workspaceId
            ?: ""
    }

    suspend fun fetchKanbanSessions(projectId: String?): List<KanbanSessionSummary> {
        val (origin, token) = live()
        val catalog = _state.value.catalog
            ?: withContext(Dispatchers.IO) { api.catalog(origin, token) }
        val workspaceIds = if (projectId.isNullOrBlank()) {
            catalog.workspaces.map { it.id }
        } else {
            catalog.workspaces
                .filter { it.projectId.equals(projectId, ignoreCase = true) }
                .map { it.id }
        }
        return withContext(Dispatchers.IO) {
            loadKanbanSessions(api, origin, token, workspaceIds)
        }
    }

}
