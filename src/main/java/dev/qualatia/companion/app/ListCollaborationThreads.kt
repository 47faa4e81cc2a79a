/*
 * Fetches the collaboration thread summaries of the workspace identified by wsId, through the
 * model's API client.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.CollaborationThreadSummary
import dev.qualatia.companion.HostOrigin

internal suspend fun listCollaborationThreads(
    model: CompanionModel,
    origin: HostOrigin,
    token: String,
    wsId: String,
): List<CollaborationThreadSummary> =
    model.api.listCollaborationThreads(origin, token, wsId)
