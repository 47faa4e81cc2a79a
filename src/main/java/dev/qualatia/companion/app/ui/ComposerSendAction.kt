/*
 * Adapts sendComposerText into a one-argument function: the constructor fixes every argument
 * except the text, and each invoke supplies only the text.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.ConversationView
import dev.qualatia.companion.app.CompanionModel

class ComposerSendAction(
    private val isLive: Boolean,
    private val conversationView: ConversationView?,
    private val model: CompanionModel,
    private val agentId: String,
    private val seedText: MutableState<String>,
    private val seedVersion: MutableIntState,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        // Captured values are passed in declaration order, and the same state objects are shared
        // across every call.
        sendComposerText(isLive, conversationView, model, agentId, seedText, seedVersion, text)
    }
}
