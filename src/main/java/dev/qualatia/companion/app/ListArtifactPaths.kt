/*
 * Returns the artifact paths the host API lists for one conversation, passing the origin and token
 * through unchanged.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

internal suspend fun listArtifactPaths(
    model: CompanionModel,
    origin: HostOrigin,
    token: String,
    conversationId: String,
): List<String> {
    return model.api.listArtifacts(origin, token, conversationId)
}
