/*
 * Renders the done column as one unselected SessionCardGroup and wires its taps and long-presses
 * to the model and to shared Compose state. A tap on a session that completes when viewed first
 * marks it Done in the shared kanbanSessions list, then reports the view to the model, then opens
 * its conversation. A long-press plays haptic feedback and stores the press position and the
 * session in the two context states.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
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

@Composable
internal fun AnimatedVisibilityScope.DoneSessionCardsContent(
    doneList: List<KanbanSessionSummary>,
    state: UiState,
    workspaces: List<CatalogWorkspace>,
    projects: List<CatalogProject>,
    model: CompanionModel,
    haptic: HapticFeedback,
    kanbanSessions: MutableState<List<KanbanSessionSummary>>,
    contextAnchor: MutableState<Offset>,
    contextTarget: MutableState<KanbanSessionSummary?>,
) {
    // Each callback is wrapped in remember, so it is rebuilt only when its keys change, such as
    // workspaces or projects for the name lookup.
    SessionCardGroup(
        sessions = doneList,
        state = state,
        selected = false,
        workspaceName = remember(workspaces, projects) {
            { workspaceId -> projectNameForWorkspace(workspaces, projects, workspaceId) }
        },
        onSessionClick = remember(model) {
            { session ->
                if (session.completesWhenViewed) {
                    // Show the session as done locally before the model reports it.
                    val viewedId = session.id
                    // Only the entry whose id matches is copied with Done; every other entry keeps
                    // its value, and the list is reassigned even when no id matches.
                    kanbanSessions.value = kanbanSessions.value.map { existing ->
                        if (existing.id != viewedId) existing else existing.copy(
                            status = KanbanSessionStatus.Done,
                        )
                    }
                    model.markSessionViewed(session.id)
                }
                // Runs on every tap, whether or not the session completes when viewed.
                model.openConversation(session.id)
            }
        },
        onSessionMenu = remember(haptic) {
            { session, pos ->
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                contextAnchor.value = pos
                contextTarget.value = session
            }
        },
    )
}
