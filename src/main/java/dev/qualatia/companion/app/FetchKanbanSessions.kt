package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.kanbanAllSessions

/**
 * Loads the Kanban sessions across the given [List] of workspace ids.
 */
public suspend fun CompanionModel.fetchKanbanSessions(
    origin: HostOrigin,
    token: String,
    wsIds: List<String>,
): List<KanbanSessionSummary> = api.kanbanAllSessions(origin, token, wsIds)
