package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.WorkspaceEntry

/** The entries of the workspace [workspaceId]. */
internal fun CompanionModel.fetchWorkspaceEntries(
    origin: HostOrigin,
    token: String,
    workspaceId: String,
): List<WorkspaceEntry> = api.listWorkspaceEntries(origin, token, workspaceId)
