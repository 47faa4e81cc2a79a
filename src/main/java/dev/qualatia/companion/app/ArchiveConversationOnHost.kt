package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

/** Archive a conversation on the host. */
internal suspend fun CompanionModel.archiveConversationOnHost(
    origin: HostOrigin,
    token: String,
    conversationId: String,
) {
    // No catch here; any host failure propagates to the caller.
    api.archiveConversation(origin, token, conversationId)
}
