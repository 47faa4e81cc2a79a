/*
 * Sends the host a stop request for a conversation's side chat, identified by the side chat id
 * held in the UI state.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.sideChatAbort

/** Host stop (`sideChatAbort`) for the active side chat. */
internal suspend fun CompanionModel.abortSideChatOnIo(
    origin: HostOrigin,
    token: String,
    conversationId: String,
    cur: SideChatUiState,
) {
    api.sideChatAbort(
        origin,
        token,
        conversationId,
        cur.sideChatId,
    )
}
