/*
 * Turns one message into a collection item: each invocation launches a coroutine that picks the
 * text to store, then sends an add-item command named after that text.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.parseCollabStructuredMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves one message into the collaboration collection, named after its first 40
 * characters or a default label when those are blank.
 */
internal class SaveToCollectionAction(
    private val scope: CoroutineScope,
    private val msg: CollabSpaceMessage,
    private val model: CompanionModel,
    private val spaceId: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val clean = parseCollabStructuredMessage(msg.envelope.content).cleanText
            // This falls back to the raw envelope content when the parsed clean text is blank, for
            // example clean text made only of spaces.
            val content = if (clean.isBlank()) msg.envelope.content else clean.toString()
            runCatching {
                // The name is the first 40 characters, so a 100-character text gives a
                // 40-character name. A blank prefix uses the default label, and errors are
                // swallowed.
                model.execCollabCommand(
                    "space.addCollectionItem",
                    mapOf(
                        "spaceId" to spaceId,
                        "kind" to "message",
                        "name" to content.take(40).ifBlank { "收藏消息" },
                        "textContent" to content,
                        "sourceMessageId" to msg.id,
                    ),
                )
            }
        }
    }
}
