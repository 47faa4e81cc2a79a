/*
 * Has the same shape and behavior as CollaborationChatViewSendAction: a no-argument callback that
 * hands its captured inputs to sendMessage unchanged. The input text is fixed as a String at
 * construction, so sendMessage only receives newer text through a fresh instance. The mutable
 * states are passed on as shared holders.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope

internal class CollaborationChatViewSendActionSecond(
    private val inputText: String,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val sendError: MutableState<String?>,
    private val selectedTargets: MutableState<List<String>>,
    private val replyingTo: MutableState<CollabSpaceMessage?>,
    private val delaySeconds: MutableIntState,
    private val inputValue: MutableState<TextFieldValue>,
    private val pendingOperationId: MutableState<String?>,
    private val conv: CollabConversationController,
    private val onMutated: () -> Unit,
    private val model: CompanionModel,
    private val spaceId: String
) : () -> Unit {
    override fun invoke() {
        // This class reads and changes no state itself. It only forwards the captured text and
        // holders to sendMessage, in constructor order.
        sendMessage(
            inputText,
            scope,
            sending,
            sendError,
            selectedTargets,
            replyingTo,
            delaySeconds,
            inputValue,
            pendingOperationId,
            conv,
            onMutated,
            model,
            spaceId
        )
    }
}
