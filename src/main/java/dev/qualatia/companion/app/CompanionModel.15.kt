package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.FileDiff
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.WorkspaceEntry
import dev.qualatia.companion.WorkspaceFile
import dev.qualatia.companion.WorkspaceTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** The view-model that owns the screen state and the open conversation sessions. */
class CompanionModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(UiState())
    /** Open conversation sessions, keyed by conversation id. */
    private val sessions = java.util.concurrent.ConcurrentHashMap<String, TimelineSession>()

    fun fetchWorkspaceTree(
        workspaceId: String,
        path: String,
        onResult: (Result<WorkspaceTree>) -> Unit,
    ) {
        viewModelScope.launch {
            val result = runCatching {
                // live() runs inside runCatching, so a failure to get the origin and token reaches
                // onResult as a failed Result, just like a failed request.
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.workspaceTree(origin, token, workspaceId, path) }
            }
            // The callback runs on the viewModelScope dispatcher after the IO call returns, and
            // never runs once the model is cleared and its scope is cancelled.
            onResult(result)
        }
    }

    fun fetchWorkspaceFile(
        workspaceId: String,
        path: String,
        onResult: (Result<WorkspaceFile>) -> Unit,
    ) {
        viewModelScope.launch {
            val result = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.workspaceFile(origin, token, workspaceId, path) }
            }
            onResult(result)
        }
    }

    fun fetchWorkspaceDiff(
        workspaceId: String,
        conversationId: String = "",
        onResult: (Result<List<FileDiff>>) -> Unit,
    ) {
        viewModelScope.launch {
            val result = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.workspaceDiff(origin, token, workspaceId, conversationId) }
            }
            onResult(result)
        }
    }

    fun loadCatalog() {
        viewModelScope.launch {
            runCatching { fetchCatalog() }
                .onFailure { fail(it) }
        }
    }

    /** Refreshes the skill commands of an open session; failures leave it with none. */
    fun loadSlashCommands(conversationId: String, agentId: String, workspaceId: String) {
        if (agentId.isBlank()) return
        viewModelScope.launch {
            val commands = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.slashCommands(origin, token, agentId, workspaceId) }
            }.getOrDefault(emptyList())
            // The session is looked up only after the request finishes, so commands for a session
            // closed in the meantime are dropped.
            sessions[conversationId]?.let { session ->
                session.skillCommands.clear()
                // This replaces the list instead of appending to it. A failed fetch therefore
                // clears any commands the session had before.
                session.skillCommands.addAll(commands)
                publishTimeline(session)
            }
        }
    }

    fun loadWorkspaceEntries(workspaceId: String, onLoaded: (List<WorkspaceEntry>) -> Unit) {
        // With a blank id the callback runs at once and no request is sent.
        if (workspaceId.isBlank()) {
            onLoaded(emptyList())
            return
        }
        viewModelScope.launch {
            val entries = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.workspaceEntries(origin, token, workspaceId) }
            }.getOrDefault(emptyList())
            onLoaded(entries)
        }
    }

    fun loadArtifactPaths(conversationId: String, onLoaded: (List<String>) -> Unit) {
        viewModelScope.launch {
            val paths = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.artifactPaths(origin, token, conversationId) }
            }.getOrDefault(emptyList())
            onLoaded(paths)
        }
    }

    fun loadProjectSessionCount(projectId: String, onLoaded: (Int) -> Unit) {
        viewModelScope.launch {
            val count = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.projectSessionCount(origin, token, projectId) }
            }.getOrDefault(0)
            onLoaded(count)
        }
    }

    /** Loads the workspace diffs into the state; failures show an empty list. */
    fun loadWorkspaceDiffs(workspaceId: String, conversationId: String) {
        viewModelScope.launch {
            // This is set before the request so the screen can show loading while it runs.
            _state.update { it.copy(diffsLoading = true) }
            val diffs = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.workspaceDiff(origin, token, workspaceId, conversationId) }
            }.getOrDefault(emptyList())
            // The diffs and the cleared flag are set in one update, so there is no state where
            // loading has ended but the old diffs still show.
            _state.update { it.copy(workspaceDiffs = diffs, diffsLoading = false) }
        }
    }

    /**
     * The workspace of the selected project (or the catalog's first project), else any catalog
     * workspace when no project is known, else the first conversation's workspace, else "".
     */
    private fun currentCollaborationWorkspaceId(): String {
        val value = _state.value
        val selectedProjectId = value.selectedProjectId
            ?: value.catalog?.projects?.firstOrNull()?.id
        // selectedProjectId is null only when no project is selected and the catalog has no
        // projects. In that case the filter accepts any workspace.
        val workspace = (value.catalog?.workspaces ?: emptyList())
            .firstOrNull { selectedProjectId == null || it.projectId == selectedProjectId }
        workspace?.id?.let { return it }
        // This is the fallback when the catalog has no matching workspace. It gives "" when there
        // are no conversations either.
        return value.conversations.firstOrNull()?.workspaceId ?: ""
    }
}
