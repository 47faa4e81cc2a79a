package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

/**
 * The number of recent conversations attributed to a [projectId],
 * over the currently selected "since" window. Pure network I/O; call off the main thread.
 */
internal fun CompanionModel.fetchProjectSessionCount(origin: HostOrigin, token: String, projectId: String): Int =
    api.listRecent(origin, token, _state.value.sinceDays, projectId).size
