/*
 * Deletes a kanban session by id through the model, routing any thrown error to model.fail instead
 * of propagating it to the caller.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel

suspend fun conversationListDeleteSession(model: CompanionModel, summary: KanbanSessionSummary) {
    try {
        model.mutateKanbanSessionDelete(summary.id)
    } catch (error: Throwable) {
        model.fail(error)
    }
}
