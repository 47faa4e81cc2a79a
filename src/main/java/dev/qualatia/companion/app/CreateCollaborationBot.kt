/*
 * Creates a collaboration bot in a workspace through the host API.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

internal fun CompanionModel.createCollaborationBot(
    origin: HostOrigin,
    token: String,
    wsId: String,
    name: String,
    agentId: String,
    description: String,
) =
    api.createCollaborationBot(
        origin,
        token,
        wsId,
        name,
        agentId.ifBlank { "claude_code" },
        description,
    )
