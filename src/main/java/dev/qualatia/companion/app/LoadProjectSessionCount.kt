package dev.qualatia.companion.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the number of recent conversations attributed to [projectId] and hands it to
 * [onLoaded], or `null` when it can't be read (no live connection, or a transport failure).
 * The list call runs on IO; failures are reported as `null` instead of being thrown.
 */
internal suspend fun CompanionModel.loadProjectSessionCount(
    projectId: String,
    onLoaded: (Int?) -> Unit,
) {
    onLoaded(
        runCatching {
            // live() sits inside runCatching so a missing connection also reports null.
            val (origin, token) = live()
            // The list call blocks, so IO keeps it off the caller's thread.
            withContext(Dispatchers.IO) { fetchProjectSessionCount(origin, token, projectId) }
        }.getOrNull(),
    )
}
