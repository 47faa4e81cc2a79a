/*
 * Renders one group of sessions as a section block and builds its tap and long-press handlers.
 * Taps update the shared session list and open conversations through the model, while long presses
 * record the press position and the pressed session in caller-owned states.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace
import dev.qualatia.companion.KanbanSessionStatus
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors

@Composable
private fun LazyItemScope.SessionSectionContent(
  groupHeader: String,
  colors: CompanionColors,
  groupItems: List<KanbanSessionSummary>,
  state: UiState,
  workspaces: List<CatalogWorkspace>,
  projects: List<CatalogProject>,
  model: CompanionModel,
  haptic: HapticFeedback,
  kanbanSessions: MutableState<List<KanbanSessionSummary>>,
  contextAnchor: MutableState<Offset>,
  contextTarget: MutableState<KanbanSessionSummary?>,
) {
  // Lookup built from the workspace and project catalogs, passed to the block as workspaceName.
  val workspaceLabel = projectNameLookup(workspaces, projects)
  val onSessionSelected: (KanbanSessionSummary) -> Unit = { session ->
    // Sessions that complete on view are marked done locally before the conversation opens.
    if (session.completesWhenViewed) {
      val sessionId = session.id
      // Assigns a new mapped list rather than mutating in place, so the state change is seen; only
      // the entry with the matching id becomes Done.
      kanbanSessions.value = kanbanSessions.value.map { existing ->
        if (existing.id == sessionId) existing.copy(status = KanbanSessionStatus.Done)
        else existing
      }
      // The conversation below opens for every tapped session, whether or not it completes on
      // view.
      model.markSessionViewed(session.id)
    }
    model.openConversation(session.id)
  }
  // Gives haptic feedback first, then saves the press offset and the session into the caller's
  // states.
  val onSessionContextMenuRequested: (KanbanSessionSummary, Offset) -> Unit = { session, position -> haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    contextAnchor.value = position
    contextTarget.value = session
  }
  // selected is always true for this section.
  SessionSectionBlock(
    title = groupHeader,
    tint = colors.textSecondary,
    icon = Icons.Rounded.AccountTree,
    sessions = groupItems,
    state = state,
    selected = true,
    workspaceName = workspaceLabel,
    onSessionClick = onSessionSelected,
    onSessionMenu = onSessionContextMenuRequested,
  )
}
