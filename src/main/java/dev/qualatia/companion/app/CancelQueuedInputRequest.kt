package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

/**
 * Discard a queued input of the conversation by its input id, at the given revision.
 */
suspend fun cancelQueuedInputRequest(
    model: CompanionModel,
    origin: HostOrigin,
    token: String,
    conversationId: String,
    inputId: String,
    revision: Long,
) {
    // The revision passes through unchanged; failures propagate to the caller uncaught.
    model.api.cancelConversationInput(origin, token, conversationId, inputId, revision)
}
