package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.app.data.OfflineStore
import dev.qualatia.companion.app.ui.theme.AppLanguage
import dev.qualatia.companion.app.ui.theme.Appearance
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private var noticeDismissJob: Job? = null
    private val offline = OfflineStore(application)
    private val _state = MutableStateFlow(UiState())

    fun selectProject(projectId: String) {
        // Without a selected profile the call does nothing: neither the stored profile nor the UI
        // state changes.
        val profile = selectedProfile() ?: return
        upsertProfile(profile.copy(projectId = projectId), true)
        _state.update {
            it.copy(
                selectedProjectId = projectId,
                route = Route.Conversations,
            )
        }
        // The state update above runs first, so the new selection shows before conversations load.
        // Errors go to fail() instead of escaping the coroutine.
        viewModelScope.launch {
            try {
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    /**
     * Same as selectProject, but the current route is kept, so the screen does not switch to
     * Conversations.
     */
    fun selectProjectInPlace(projectId: String) {
        val profile = selectedProfile() ?: return
        upsertProfile(profile.copy(projectId = projectId), true)
        _state.update {
            it.copy(
                selectedProjectId = projectId,
            )
        }
        viewModelScope.launch {
            try {
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun loadCatalogSilent() {
        viewModelScope.launch {
            try {
                fetchCatalog()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun query(value: String) { _state.update { it.copy(query = value) } }
    fun queryProject(value: String) { _state.update { it.copy(projectQuery = value) } }
    fun setSinceDays(days: Int) {
        // The value is clamped before it is stored, e.g. 0 becomes 1 and 365 becomes 90.
        _state.update { it.copy(sinceDays = days.coerceIn(1, 90)) }
        refreshConversations()
    }
    fun refreshCurrent() {
        loadCatalogSilent()
        refreshConversations()
    }
    /**
     * A stale error is cleared so it does not carry over to the new route.
     */
    fun go(route: Route) { _state.update { it.copy(error = null, route = route) } }
    fun dismissNotice() {
        // The pending auto-dismiss is cancelled so it cannot fire later and clear a newer notice.
        noticeDismissJob?.cancel()
        _state.update { it.copy(error = null, notice = null) }
    }
    fun clearOfflineCache() {
        offline.clear()
        _state.update { it.copy(notice = "已清除本机缓存") }
        scheduleAutoDismissNotice(2500)
    }
    fun setMonitor(enabled: Boolean) { _state.update { it.copy(monitorEnabled = enabled) } }

    fun setAppearance(appearance: Appearance) {
        _state.update { it.copy(appearance = appearance) }
        persist { it.copy(appearance = appearance) }
    }

    fun setLanguage(language: AppLanguage) {
        _state.update { it.copy(language = language) }
        persist { it.copy(language = language) }
    }

    fun setConfirmHighRiskApproval(enabled: Boolean) {
        _state.update { it.copy(confirmHighRiskApproval = enabled) }
        persist { it.copy(confirmHighRiskApproval = enabled) }
    }

    fun setMuteForegroundNotifications(enabled: Boolean) {
        _state.update { it.copy(muteForegroundNotifications = enabled) }
        persist { it.copy(muteForegroundNotifications = enabled) }
    }

    fun setCustomRelayOrigin(raw: String) {
        val normalized = normalizeCustomRelayOrigin(raw)
        _state.update { it.copy(customRelayOrigin = normalized) }
        persist { it.copy(customRelayOrigin = normalized) }
    }

    // Strips surrounding blanks and trailing slashes; assumes https when no scheme is given.
    private fun normalizeCustomRelayOrigin(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isEmpty()) return ""
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        return "https://$trimmed"
    }

}
