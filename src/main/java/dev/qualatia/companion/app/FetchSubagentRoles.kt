package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.SubagentRoleItem

/** The sub-agent roles available for the workspace [wsId]. */
internal suspend fun CompanionModel.fetchSubagentRoles(
    origin: HostOrigin,
    token: String,
    wsId: String,
): List<SubagentRoleItem> = api.listSubagentRoles(origin, token, wsId)
