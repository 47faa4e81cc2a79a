package dev.qualatia.companion.app

import dev.qualatia.companion.WorkspaceEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the entries of the workspace [workspaceId] and hands them to [onLoaded]. The fetch runs
 * on IO and any failure yields an empty list, not a throw.
 */
internal suspend fun CompanionModel.loadWorkspaceEntries(
    workspaceId: String,
    onLoaded: (List<WorkspaceEntry>) -> Unit,
) {
    // live() is inside runCatching, so no connection also yields an empty list.
    val entries = runCatching {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { fetchWorkspaceEntries(origin, token, workspaceId) }
    }.getOrElse { emptyList() }
    // Called outside runCatching, so exceptions from the callback propagate.
    onLoaded(entries)
}
