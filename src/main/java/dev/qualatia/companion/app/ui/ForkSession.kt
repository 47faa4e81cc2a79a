/*
 * Forks a session through the model, opening the returned conversation only when its id is
 * non-blank; thrown errors go to model.fail.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel

internal suspend fun forkSession(
  model: CompanionModel,
  session: KanbanSessionSummary,
) {
  runCatching { model.mutateKanbanSessionFork(session.id) }.onSuccess { sessionId ->
    if (!sessionId.isNullOrBlank()) model.openConversation(sessionId)
  }.onFailure { error -> model.fail(error) }
}
