package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace
import dev.qualatia.companion.KanbanSessionStatus
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

/**
 * Takes its lists, the model, the haptic handle and three shared states as fields, so invoke reads
 * nothing else.
 */
private class ConversationListTodoItem(
    private val todoList: List<KanbanSessionSummary>,
    private val state: UiState,
    private val workspaces: List<CatalogWorkspace>,
    private val projects: List<CatalogProject>,
    private val model: CompanionModel,
    private val haptic: HapticFeedback,
    private val kanbanSessions: MutableState<List<KanbanSessionSummary>>,
    private val contextAnchor: MutableState<Offset>,
    private val contextTarget: MutableState<KanbanSessionSummary?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Recreated only when the workspaces or projects list instance differs from the last
        // composition.
        val projectName = remember(workspaces, projects) { ConversationListTodoProjectName(workspaces, projects) }
        val onClick = remember(model) {
            { session: KanbanSessionSummary ->
                // Optimistic local flip to Done.
                if (session.completesWhenViewed) {
                    // Builds a new list where only the matching id changes: for ids [3, 4, 9] and
                    // a click on 4, entry 4 becomes a Done copy and entries 3 and 9 are reused.
                    kanbanSessions.value = kanbanSessions.value.map {
                        if (it.id == session.id) it.copy(status = KanbanSessionStatus.Done) else it
                    }
                    // Mark the session viewed on the click frame, before the conversation is opened.
                    model.markSessionViewed(session.id)
                }
                // Every click opens the conversation, even when the status was left unchanged.
                model.openConversation(session.id)
            }
        }
        val onLongPress = remember(haptic) {
            { session: KanbanSessionSummary, offset: Offset ->
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // The position and the target are set in the same callback, so they always
                // describe one long press.
                contextAnchor.value = offset
                contextTarget.value = session
            }
        }
        SessionSectionBlock(
            title = "待开始",
            tint = StatusBlue,
            icon = Icons.Rounded.RadioButtonUnchecked,
            sessions = todoList,
            state = state,
            false,
            workspaceName = projectName,
            onSessionClick = onClick,
            onSessionMenu = onLongPress,
        )
    }
}
