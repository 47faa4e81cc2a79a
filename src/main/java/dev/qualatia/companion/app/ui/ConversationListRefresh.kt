/*
 * Refresh handler: raises the refreshing flag, refreshes the model's current data, reloads the
 * kanban session list with silent set to false, then lowers the flag.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

suspend fun conversationListRefresh(refreshing: MutableState<Boolean>, kanbanSessions: MutableState<List<KanbanSessionSummary>>, initialLoading: MutableState<Boolean>, model: CompanionModel, state: UiState) {
    refreshing.value = true
    // This call finishes before the kanban reload begins, so the two steps run one after the
    // other.
    model.refreshCurrent()
    reloadKanban(sessions = kanbanSessions, loading = initialLoading, model = model, state = state, silent = false)
    refreshing.value = false
}
