package dev.qualatia.companion.app

import dev.qualatia.companion.WorkspaceFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a single workspace file at [path] on the IO dispatcher and hands the outcome to
 * [onResult] as a `Result<T>`.
 */
public suspend fun CompanionModel.fetchWorkspaceFile(
    workspaceId: String,
    path: String,
    onResult: (Result<WorkspaceFile>) -> Unit,
) {
    // Credential lookup failures are captured too; onResult runs on the caller's context, after
    // the IO switch returns.
    val result = runCatching {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.workspaceFile(origin, token, workspaceId, path) }
    }
    onResult(result)
}
