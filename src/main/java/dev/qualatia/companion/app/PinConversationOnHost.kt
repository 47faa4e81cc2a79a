/*
 * Sets one conversation's pinned flag on the host through a single api call, passing every
 * argument through.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

/** Pin or unpin a conversation. */
internal suspend fun CompanionModel.pinConversationOnHost(
    origin: HostOrigin,
    token: String,
    conversationId: String,
    pinned: Boolean
) {
    api.setConversationPinned(origin, token, conversationId, pinned)
}
