package dev.qualatia.companion.app

import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.TimelineSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submits a prompt to an existing conversation and syncs its timeline; on failure the optimistic send is cleared and the error is rethrown. */
internal suspend fun sendToHost(
    session: TimelineSession,
    model: CompanionModel,
    conversationId: String,
    summary: ConversationSummary?,
    agentId: String,
    text: String,
) {
    try {
        val (origin, token) = model.live()
        val workspaceId = synchronized(session) { session.workspaceId }.ifBlank { summary?.workspaceId.orEmpty() }
        withContext(Dispatchers.IO) { model.api.submitInput(origin, token, conversationId, agentId, workspaceId, text) }
        model.syncConversationTimeline(conversationId, forceRows = true)
    } catch (e: Throwable) {
        synchronized(session) { session.clearOptimisticSend() }
        model.publishTimeline(session)
        throw e
    }
}
