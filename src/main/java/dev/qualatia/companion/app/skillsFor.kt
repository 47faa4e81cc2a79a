package dev.qualatia.companion.app

import dev.qualatia.companion.ComposerToken
import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.TimelineSession

/**
 * Slash-command list for the session's agent/workspace, falling back to the summary's ids when the
 * session has blank ones.
 *
 * Called from [attachSession] on the IO dispatcher; failures surface to its `runCatching`.
 */
internal fun CompanionModel.skillsFor(
    session: TimelineSession?,
    origin: HostOrigin,
    token: String,
    summary: ConversationSummary?,
): List<ComposerToken> {
    // A null session throws here; the caller's runCatching absorbs it. A blank id falls back to
    // the summary's, or empty when summary is null.
    val agentId = synchronized(session!!) { session.agentId }
        .ifBlank { summary?.agentId.orEmpty() }
    // Each field is read under the session lock.
    val workspaceId = synchronized(session) { session.workspaceId }
        .ifBlank { summary?.workspaceId.orEmpty() }
    return api.listSlashCommands(origin, token, agentId, workspaceId)
}
