package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.WorkspaceFileDiff

/** The per-file diffs of a workspace for the given conversation. */
internal fun CompanionModel.fetchWorkspaceDiffs(
    origin: HostOrigin,
    token: String,
    workspaceId: String,
    conversationId: String,
): List<WorkspaceFileDiff> = api.listWorkspaceDiffs(origin, token, workspaceId, conversationId)
