/*
 * Creates a conversation for a workspace and agent on the host and returns its summary.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.HostOrigin

internal fun CompanionModel.createConversationOnHost(
    origin: HostOrigin,
    token: String,
    workspaceId: String,
    agentId: String,
    title: String,
): ConversationSummary =
    api.createConversation(origin, token, workspaceId, agentId, title.takeIf { it.isNotBlank() }, null)
