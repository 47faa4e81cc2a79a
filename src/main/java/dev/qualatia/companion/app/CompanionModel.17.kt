package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun createCollaborationGroup(name: String) {
        // A blank name or a connection without write access returns silently, with no request and
        // no error shown.
        if (name.isBlank() || !_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                // live() and the workspace lookup sit inside runCatching, so their errors reach
                // fail() too.
                val (origin, token) = live()
                val workspaceId = currentCollaborationWorkspaceId()
                withContext(Dispatchers.IO) {
                    client.createCollaborationGroup(origin, token, workspaceId, name)
                }
                // Reload runs only after the create succeeded; its failure also goes to fail().
                loadCollaboration()
            }.onFailure { fail(it) }
        }
    }

    fun createCollaborationBot(name: String, agentId: String, description: String) {
        // Only the name is checked; agentId and description may be blank.
        if (name.isBlank() || !_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                val (origin, token) = live()
                val workspaceId = currentCollaborationWorkspaceId()
                withContext(Dispatchers.IO) {
                    client.createCollaborationBot(origin, token, workspaceId, name, agentId, description)
                }
                loadCollaboration()
            }.onFailure { fail(it) }
        }
    }

    /**
     * Fetches skills, MCP servers, plugins and roles one after another.
     * A failure only clears the loading flag; the previous lists stay.
     */
    fun loadExtensionsCatalog() {
        viewModelScope.launch {
            _state.update { it.copy(isLoadingExtensionsCatalog = true) }
            runCatching {
                val (origin, token) = live()
                val workspaceId = currentCollaborationWorkspaceId()
                // Calls run one after another; if any throws, the earlier results are dropped and
                // nothing is stored.
                val skills = withContext(Dispatchers.IO) { client.listSkills(origin, token) }
                val mcps = withContext(Dispatchers.IO) { client.listMcps(origin, token) }
                val plugins = withContext(Dispatchers.IO) { client.listPlugins(origin, token) }
                val roles = withContext(Dispatchers.IO) { client.listOrgRoles(origin, token, workspaceId) }
                // One update replaces all four lists together, so the state never mixes old and
                // new catalogs.
                _state.update {
                    it.copy(
                        skills = skills,
                        mcps = mcps,
                        plugins = plugins,
                        orgRoles = roles,
                        isLoadingExtensionsCatalog = false,
                    )
                }
            }.onFailure {
                // Unlike the create paths, this failure is not passed to fail().
                _state.update { it.copy(isLoadingExtensionsCatalog = false) }
            }
        }
    }
}
