package dev.qualatia.companion.app.ui

import dev.qualatia.companion.app.CompanionModel

/** Cancels the receipt member's turn, then refreshes the newest messages. */
internal class CancelReceiptTurnAction(
    private val controller: CollabConversationController,
    private val model: CompanionModel,
    private val spaceId: String,
    private val receiptMemberId: String,
) {
    suspend fun execute() {
        // Failure is swallowed so the tail sync below always runs after the cancel attempt.
        runCatching { model.cancelCollabSpaceTurn(spaceId, receiptMemberId) }
        controller.syncIncrementalTail()
    }
}
