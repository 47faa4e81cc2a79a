package dev.qualatia.companion.app

import dev.qualatia.companion.WorkspaceTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the workspace tree at [path] on the IO dispatcher and hands the outcome to [onResult] as a
 * `Result<T>`.
 */
public suspend fun CompanionModel.fetchWorkspaceTree(
    workspaceId: String,
    path: String,
    onResult: (Result<WorkspaceTree>) -> Unit,
) {
    // Only the request runs on IO; live() failures and request errors both reach onResult instead
    // of throwing.
    val result = runCatching {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.workspaceTree(origin, token, workspaceId, path) }
    }
    onResult(result)
}
