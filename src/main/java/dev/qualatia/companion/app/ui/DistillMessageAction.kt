/*
 * Wraps one message in a no-argument callback; each call launches a coroutine that sends the
 * distill command with the space id and message id.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends one message into the collaboration memory distillation flow. */
internal class DistillMessageAction(
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val spaceId: String,
    private val msg: CollabSpaceMessage,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Any failure is caught and dropped. Unlike the reaction handler, no tail sync follows
            // this call.
            runCatching {
                model.execCollabCommand(
                    "space.memory.distillMessage",
                    mapOf("spaceId" to spaceId, "messageId" to msg.id),
                )
            }
        }
    }
}
