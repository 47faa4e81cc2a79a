/*
 * Brings cached conversation timelines up to date by fetching events that come after each
 * session's last sequence. It folds those events into the session under the session's lock, and
 * creates a session the first time a conversation appears. The inbox is rebuilt once at the end,
 * and only if some events arrived.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.EventFold
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.TimelineSession

internal suspend fun applyConversationEvents(
    model: CompanionModel,
    merged: List<ConversationSummary>,
    origin: HostOrigin,
    token: String,
) {
    var changed = false
    // Catch up on missed events for the first six conversations; failures are ignored per conversation.
    merged.take(6).forEach { summary ->
        runCatching {
            val session = model.sessions.getOrPut(summary.id) {
                TimelineSession().apply {
                    conversationId = summary.id
                    title = summary.title
                    agentId = summary.agentId
                    workspaceId = summary.workspaceId
                }
            }
            val firstKnown = summary.id !in model.initializedConversations
            val wasRunning = model.wasRunningByConversation[summary.id] == true
            val after = synchronized(session) { session.lastSequence }
            // Events are fetched only for a session with no events yet, for one whose status reads
            // in progress in any letter case, or for one recorded as running.
            if (after == 0L || summary.status.equals("inprogress", ignoreCase = true) || wasRunning) {
                val events = model.api.offlineEvents(origin, token, summary.id, after)
                if (events.isNotEmpty()) {
                    synchronized(session) { EventFold.applyAll(session, events) }
                    changed = true
                }
            }
            model.syncSessionAttentionAndLiveActivity(session, firstKnown)
        }
    }
    if (changed) model.rebuildInbox()
}
