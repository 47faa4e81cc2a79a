/*
 * Builds the "in progress" section by passing the running sessions to SessionSectionBlock and
 * wiring its callbacks to state the caller owns. A tap on a session that completes when viewed
 * first marks it Done in the shared kanbanSessions list, then informs the model, then opens the
 * conversation. A long press vibrates and stores the press position and the session in
 * contextAnchor and contextTarget for the caller to read.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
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

/** 进行中 sessions 分组 */
internal class RunningSessionsItem(
    private val runningList: List<KanbanSessionSummary>,
    private val state: UiState,
    private val workspaces: List<CatalogWorkspace>,
    private val projects: List<CatalogProject>,
    private val model: CompanionModel,
    private val haptic: HapticFeedback,
    private val kanbanSessions: MutableState<List<KanbanSessionSummary>>,
    private val contextAnchor: MutableState<Offset>,
    private val contextTarget: MutableState<KanbanSessionSummary?>,
) {
    @Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod", "LongMethod")
    @Composable
    operator fun LazyItemScope.invoke() {
        SessionSectionBlock(
            title = "进行中",
            tint = StatusOrange,
            icon = Icons.Rounded.Bolt,
            sessions = runningList,
            state = state,
            selected = false,
            workspaceName =
                remember(workspaces, projects) {
                    // remember keyed on both lists reuses one resolver across recompositions and
                    // builds a new one only when either list stops being equal to the previous
                    // one.
                    RunningProjectNameResolver(workspaces, projects)
                },
            onSessionClick = { s ->
                if (s.completesWhenViewed) {
                    // The local list is updated before the model is called, so the card shows Done
                    // at once; with three sessions and a tap on id 7, only the entry with id 7 is
                    // copied with the new status.
                    kanbanSessions.value =
                        kanbanSessions.value.map {
                            if (it.id == s.id) it.copy(status = KanbanSessionStatus.Done) else it
                        }
                    // Only sessions flagged completesWhenViewed are marked viewed, but every tap
                    // opens the conversation.
                    model.markSessionViewed(s.id)
                }
                model.openConversation(s.id)
            },
            onSessionMenu = { s, pos ->
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                contextAnchor.value = pos
                contextTarget.value = s
            },
        )
    }
}
