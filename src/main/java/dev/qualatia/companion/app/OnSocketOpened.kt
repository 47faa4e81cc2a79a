package dev.qualatia.companion.app

internal suspend fun CompanionModel.onSocketOpened() {
    markConnected()
    // Re-attach the conversation currently being observed, if any.
    val lastObserved = currentObservedConversationId()
    // A null or blank id skips re-attach entirely.
    if (!lastObserved.isNullOrBlank()) {
        attachConversation(lastObserved)
    }
}
