package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

/**
 * Cancel a pending rate-limit wait for the conversation.
 */
suspend fun cancelRateLimitWaitRequest(
    model: CompanionModel,
    origin: HostOrigin,
    token: String,
    conversationId: String,
) {
    // No local state changes here; failures propagate to the caller.
    model.api.rateLimitCancelWait(origin, token, conversationId)
}
