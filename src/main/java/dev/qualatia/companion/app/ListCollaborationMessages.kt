/*
 * Fetches the messages of a collaboration thread from the API. Only the thread's id is sent, so
 * the summary's other fields play no part.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.CollaborationMessageItem
import dev.qualatia.companion.CollaborationThreadSummary
import dev.qualatia.companion.HostOrigin

internal suspend fun listCollaborationMessages(
    model: CompanionModel,
    origin: HostOrigin,
    token: String,
    activeThread: CollaborationThreadSummary,
): List<CollaborationMessageItem> =
    model.api.listCollaborationMessages(origin, token, activeThread.id)
