/*
 * Renames a session through the model, sending null instead of an empty name; thrown errors go to
 * model.fail.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel

internal suspend fun renameSession(
  model: CompanionModel,
  session: KanbanSessionSummary,
  trimmed: String,
) {
  runCatching { model.mutateKanbanSessionRename(session.id, trimmed.takeIf { it.isNotEmpty() }) }
    .onFailure { error -> model.fail(error) }
}
