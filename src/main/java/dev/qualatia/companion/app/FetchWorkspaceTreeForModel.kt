/*
 * Loads a workspace tree for a path on the IO dispatcher and hands the callback either the tree or
 * the failure, including a failure thrown by model.live().
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.WorkspaceTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchWorkspaceTree(
    model: CompanionModel,
    workspaceId: String,
    path: String,
    onResult: (Result<WorkspaceTree>) -> Unit,
) {
    onResult(
        runCatching {
            val (origin, token) = model.live()
            withContext(Dispatchers.IO) { model.api.workspaceTree(origin, token, workspaceId, path) }
        },
    )
}
