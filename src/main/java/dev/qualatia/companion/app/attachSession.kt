package dev.qualatia.companion.app

import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.EventFold
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.TimelineSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Controls/skills probes (best-effort) for an attached conversation, then one timeline publish.
 */
internal suspend fun CompanionModel.attachSession(
    session: TimelineSession?,
    origin: HostOrigin,
    token: String,
    id: String,
    summary: ConversationSummary?,
) {
    // Every probe failure except cancellation is swallowed, including a null session. A failed
    // probe still leaves the publish below to run.
    runCatching {
        // Only while the session has no modes and no config yet: fetch and fold the controls.
        if (synchronized(session!!) { session.sessionModes.isEmpty() && session.sessionConfig.isEmpty() }) {
            val controls = withContext(Dispatchers.IO) { ensureControls(origin, token, id) }
            // Folding holds the session lock but never across the network call.
            synchronized(session) { EventFold.applySessionControls(session, controls) }
        }
        val skills = withContext(Dispatchers.IO) { skillsFor(session, origin, token, summary) }
        // Clear and refill under one lock so other holders never see a partial list.
        synchronized(session) {
            session.skillCommands.clear()
            session.skillCommands.addAll(skills)
        }
    }.onFailure { if (it is CancellationException) throw it }
    if (session != null) publishTimeline(session)
}
