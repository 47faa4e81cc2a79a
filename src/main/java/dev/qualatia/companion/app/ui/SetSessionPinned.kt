/*
 * Sets a session's pinned flag to the given value through the model; thrown errors are handed to
 * model.fail.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel

internal suspend fun setSessionPinned(
  model: CompanionModel,
  session: KanbanSessionSummary,
  nextPinnedValue: Boolean,
) {
  runCatching { model.mutateKanbanSessionPinned(session.id, nextPinnedValue) }
    .onFailure { error -> model.fail(error) }
}
