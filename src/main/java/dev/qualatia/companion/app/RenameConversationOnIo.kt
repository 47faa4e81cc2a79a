/*
 * Forwards a conversation rename to api using an origin and token the caller already resolved.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

internal fun CompanionModel.renameConversationOnIo(
  origin: HostOrigin,
  token: String,
  conversationId: String,
  title: String,
) {
  api.renameConversation(origin, token, conversationId, title)
}
