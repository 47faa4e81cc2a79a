package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

/** Ask the host to cancel the running turn of the conversation. */
suspend fun cancelTurnRequest(
    model: CompanionModel,
    origin: HostOrigin,
    token: String,
    conversationId: String,
) {
    // Failures propagate to the caller; nothing here is caught or retried.
    model.api.cancelTurn(origin, token, conversationId)
}
