/*
 * Turns an emoji pick into a reaction: each invocation launches a coroutine in the given scope
 * that posts the reaction for one message, then syncs the conversation tail.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Adds a message reaction, then refreshes the newest messages. */
internal class CollabReactionHandler(
    private val scope: CoroutineScope,
    private val controller: CollabConversationController,
    private val model: CompanionModel,
    private val spaceId: String,
    private val msg: CollabSpaceMessage,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        scope.launch {
            runCatching { model.reactCollab(spaceId, msg.id, emoji) }
            // This sync runs even if the reaction call failed, because runCatching discards the
            // error.
            controller.syncIncrementalTail()
        }
    }
}
