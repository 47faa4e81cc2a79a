package dev.qualatia.companion.app

import dev.qualatia.companion.FileDiff
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the live conversation's workspace diff on the IO dispatcher. The outcome is wrapped in
 * a `Result<T>` and handed to [onResult], so the caller decides what to render on error.
 */
public suspend fun CompanionModel.fetchWorkspaceDiff(
    workspaceId: String,
    conversationId: String,
    onResult: (Result<List<FileDiff>>) -> Unit,
) {
    // live() runs inside runCatching, so failing to resolve origin and token also reaches onResult
    // as a failure.
    val result = runCatching {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.workspaceDiff(origin, token, workspaceId, conversationId) }
    }
    onResult(result)
}
