/*
 * Marks a message as the reply target by writing it into Compose state, so readers of that state
 * recompose.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabSpaceMessage

/** Starts replying to the selected collaboration message. */
internal class ReplyToMessageAction(
    private val msg: CollabSpaceMessage,
    private val replyingTo: MutableState<CollabSpaceMessage?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any earlier target and never clears it.
        replyingTo.value = msg
    }
}
