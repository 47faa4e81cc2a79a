/*
 * Finishes setting up a new conversation by applying settings and sending the prompt on the IO
 * dispatcher, then syncing the timeline and reloading the conversation list, and reverts the
 * optimistic send if a step fails.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.TimelineSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CompanionModel.runConversationSetup(
    prompt: String,
    created: ConversationSummary,
    modeId: String?,
    config: Map<String, String>,
    origin: HostOrigin,
    token: String,
    boundAgent: String,
    boundWorkspace: String,
    session: TimelineSession,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            applyConversationSettings(origin, token, created, modeId, config, prompt, boundAgent, boundWorkspace)
        }
        if (prompt.isNotBlank()) syncConversationTimeline(created.id, true)
        // A failed conversation list refresh is ignored.
        runCatching { loadConversations(true) }
    }.onFailure { e ->
        synchronized(session) { session.clearOptimisticSend() }
        publishTimeline(session)
        fail(e)
    }
}
