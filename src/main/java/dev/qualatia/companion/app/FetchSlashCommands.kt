package dev.qualatia.companion.app

import dev.qualatia.companion.ComposerToken
import dev.qualatia.companion.HostOrigin

/** The slash-command catalog offered in the composer for the given agent and workspace. */
internal fun CompanionModel.fetchSlashCommands(
    origin: HostOrigin,
    token: String,
    agentId: String,
    workspaceId: String,
): List<ComposerToken> = api.listSlashCommands(origin, token, agentId, workspaceId)
