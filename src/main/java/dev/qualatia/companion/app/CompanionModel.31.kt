package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dev.qualatia.companion.EventFold
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.KanbanSessionStatus
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.deleteKanbanSession
import dev.qualatia.companion.renameKanbanSession
import dev.qualatia.companion.setKanbanSessionPinned
import dev.qualatia.companion.updateKanbanSessionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val api = HostApi()

    // ---------- Monitor mini-view (live per-session transcript) ----------

    /**
     * Rebuilds a [TimelineSession] from the session's timeline rows and returns the most recent
     * non-blank body, or null. A failed fetch is treated as an empty timeline.
     */
    suspend fun fetchMonitorPreview(sessionId: String): String? {
        // Both values are read on the caller's context before the switch to IO.
        val (origin, token) = live()
        return withContext(Dispatchers.IO) {
            // Any fetch failure becomes an empty row list, so this method returns null instead of
            // throwing.
            val rows = runCatching { api.timelineRows(origin, token, sessionId) }.getOrDefault(emptyList())
            val stream = TimelineSession().also { it.conversationId = sessionId }
            EventFold.applyTimelineRows(stream, rows)
            // Rows with blank bodies are skipped. Null comes back when no row has text, including
            // when there are no rows at all.
            stream.rows.lastOrNull { it.body.isNotBlank() }?.body
        }
    }

    // Each Kanban mutation runs on the IO dispatcher and then reloads the conversations;
    // a failing reload is ignored.

    suspend fun mutateKanbanSessionStatus(sessionId: String, status: KanbanSessionStatus) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.updateKanbanSessionStatus(origin, token, sessionId, status) }
        // Reached only when the mutation call returns; if it throws, the exception reaches the
        // caller and no reload happens. The same holds for the pinned, rename and delete calls
        // below.
        runCatching { loadConversations() }
    }

    suspend fun mutateKanbanSessionPinned(sessionId: String, pinned: Boolean) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.setKanbanSessionPinned(origin, token, sessionId, pinned) }
        runCatching { loadConversations() }
    }

    suspend fun mutateKanbanSessionRename(sessionId: String, name: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.renameKanbanSession(origin, token, sessionId, name) }
        runCatching { loadConversations() }
    }

    suspend fun mutateKanbanSessionDelete(sessionId: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.deleteKanbanSession(origin, token, sessionId) }
        runCatching { loadConversations() }
    }

}
