package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.CollaborationThreadSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val repository = CompanionRepository()
    private val _state = MutableStateFlow(UiState())
    fun loadCollaboration() {
        viewModelScope.launch {
            _state.update { it.copy(loadingCollaboration = true) }
            try {
                val (origin, token) = live()
                val workspaceId = currentCollaborationWorkspaceId()
                val threads = withContext(Dispatchers.IO) { repository.collaborationThreads(origin, token, workspaceId) }
                _state.update { it.copy(collaborationThreads = threads, loadingCollaboration = false) }
                // The selection is read after the thread list is stored, so an open thread also
                // gets its messages refreshed; a failure there only clears the loading flag again.
                _state.value.selectedThread?.let { t ->
                    val m = withContext(Dispatchers.IO) { repository.collaborationMessages(origin, token, t) }
                    _state.update { it.copy(collaborationMessages = m) }
                }
            } catch (_: Throwable) { _state.update { it.copy(loadingCollaboration = false) } }
        }
    }
    fun openCollaborationThread(thread: CollaborationThreadSummary) {
        // Messages are cleared first so the previous thread's messages never show while the new
        // ones load.
        _state.update { it.copy(selectedThread = thread, collaborationMessages = emptyList()) }
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                val m = withContext(Dispatchers.IO) { repository.collaborationMessages(origin, token, thread) }
                _state.update { it.copy(collaborationMessages = m) }
            } catch (_: Throwable) {}
        }
    }
    fun closeCollaborationThread() = _state.update { it.copy(selectedThread = null, collaborationMessages = emptyList()) }
    fun sendCollaborationMessage(content: String) {
        // The thread is captured before launching, so the message goes to the thread selected at
        // call time.
        val thread = _state.value.selectedThread ?: return
        // Blank text or a read-only connection returns silently.
        if (content.isBlank() || !_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { repository.sendCollaborationMessage(origin, token, thread, content) }
                // The list is re-fetched after sending instead of appended locally.
                val m = withContext(Dispatchers.IO) { repository.collaborationMessages(origin, token, thread) }
                _state.update { it.copy(collaborationMessages = m) }
            } catch (error: Throwable) { fail(error) }
        }
    }
}
