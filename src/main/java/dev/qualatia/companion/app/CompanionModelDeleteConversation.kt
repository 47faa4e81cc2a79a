/*
 * Wraps one host API call that deletes the given conversation with the supplied origin and token;
 * errors propagate to the caller.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

/** Deletes a conversation on the host. */
internal class CompanionModelDeleteConversation(
    private val model: CompanionModel,
    private val origin: HostOrigin,
    private val token: String,
    private val conversationId: String
) {
    suspend fun run() {
        model.api.deleteConversation(origin, token, conversationId)
    }
}
