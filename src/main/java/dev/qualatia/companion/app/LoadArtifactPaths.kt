/*
 * Lists a conversation's artifact paths on the IO dispatcher. Any failure, including one from
 * model.live(), reaches the callback as an empty list, so an error looks the same as having no
 * artifacts.
 */
package dev.qualatia.companion.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadArtifactPaths(
    model: CompanionModel,
    conversationId: String,
    onLoaded: (List<String>) -> Unit,
) {
    onLoaded(
        runCatching {
            val (origin, token) = model.live()
            withContext(Dispatchers.IO) { listArtifactPaths(model, origin, token, conversationId) }
        }.getOrDefault(emptyList()),
    )
}
