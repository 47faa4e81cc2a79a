package dev.qualatia.companion.app

import dev.qualatia.companion.CollaborationMessageItem
import dev.qualatia.companion.CollaborationThreadSummary
import dev.qualatia.companion.HostOrigin

/** Messages in a thread. */
internal suspend fun CompanionModel.listCollaborationMessagesOnHost(
    origin: HostOrigin,
    token: String,
    thread: CollaborationThreadSummary
): List<CollaborationMessageItem> = api.listCollaborationMessages(origin, token, thread.id)
