/*
 * Sends composer text as a collab message in two stages. The non-suspend entry snapshots the
 * composer, reuses or creates an operation id, sets sending and launches the suspend overload. The
 * suspend overload posts the message and settles the shared states. Sending is set before launch
 * and cleared only after the post returns, which blocks a second send in between. Success clears
 * the composer; failure restores the snapshot.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.app.CompanionModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives both the snapshot values and the derived call arguments: replyId is the reply's id, and
 * delaySec is null when savedDelay is 0.
 */
internal suspend fun sendMessage(
    savedInput: TextFieldValue,
    conv: CollabConversationController,
    onMutated: () -> Unit,
    replyTo: CollabSpaceMessage?,
    targets: List<String>,
    savedDelay: Int,
    model: CompanionModel,
    spaceId: String,
    text: String,
    replyId: String?,
    delaySec: Int?,
    opId: String,
    sending: MutableState<Boolean>,
    pendingOperationId: MutableState<String?>,
    inputValue: MutableState<TextFieldValue>,
    selectedTargets: MutableState<List<String>>,
    replyingTo: MutableState<CollabSpaceMessage?>,
    delaySeconds: MutableIntState,
    sendError: MutableState<String?>,
) {
    val sendResult = runCatching {
        model.postCollabMessage(
            spaceId,
            text,
            targets,
            replyId,
            delaySec,
            opId,
        )
    }
    // Cleared before either outcome is handled, so the send button re-enables on success and
    // failure alike.
    sending.value = false
    // The error text keeps at most 120 characters of the exception message, falling back to a
    // fixed network-error phrase when the message is null.
    sendResult.onFailure { error ->
        sendError.value = "发送失败：${error.message?.take(120) ?: "网络错误"}，点击发送重试"
        // 输入框未被重新编辑时恢复发送前的输入与选择，便于重试
        if (inputValue.value.text.isEmpty()) {
            inputValue.value = savedInput
        }
        // Reply, targets and delay are restored unconditionally, even if the user changed them
        // during the send.
        replyingTo.value = replyTo
        selectedTargets.value = targets
        delaySeconds.intValue = savedDelay
    }
    sendResult.onSuccess {
        // Only a successful post drops the id, so the next entry call generates a fresh UUID.
        pendingOperationId.value = null
        // Clears the composer only if its text still equals what was sent. For example, if "hi"
        // was sent and the field now reads "hi there", the new draft and its reply, targets and
        // delay are all kept.
        if (inputValue.value.text == savedInput.text) {
            inputValue.value = TextFieldValue("")
            selectedTargets.value = emptyList()
            replyingTo.value = null
            delaySeconds.intValue = 0
        }
        conv.unreadNewCount = 0
        conv.syncIncrementalTail(force = true)
        onMutated()
    }
}

/**
 * The send button: sends the composer's text with its reply-to, targets and delay (launched in
 * [scope]); nothing happens for blank text or while a send runs. A send that failed keeps its
 * operation id, so sending again is a retry the host can recognise.
 */
internal fun sendMessage(
    inputText: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    sendError: MutableState<String?>,
    selectedTargets: MutableState<List<String>>,
    replyingTo: MutableState<CollabSpaceMessage?>,
    delaySeconds: MutableIntState,
    inputValue: MutableState<TextFieldValue>,
    pendingOperationId: MutableState<String?>,
    conv: CollabConversationController,
    onMutated: () -> Unit,
    model: CompanionModel,
    spaceId: String,
) {
    // Whitespace-only input trims to empty and is rejected. The posted text is trimmed, while
    // savedInput keeps the untrimmed field.
    val text = inputText.trim()
    if (text.isEmpty() || sending.value) return
    val savedInput = inputValue.value
    val replyTo = replyingTo.value
    val targets = selectedTargets.value
    val savedDelay = delaySeconds.intValue
    // Reuses the pending id left by a failed send; otherwise creates a lowercase UUID and stores
    // it before launching.
    val opId = pendingOperationId.value ?: UUID.randomUUID().toString().lowercase().also { pendingOperationId.value = it }
    sending.value = true
    sendError.value = null
    scope.launch {
        // A zero delay is passed as null through takeIf.
        sendMessage(
            savedInput, conv, onMutated, replyTo, targets, savedDelay, model, spaceId, text, replyTo?.id,
            savedDelay.takeIf { it > 0 }, opId, sending, pendingOperationId, inputValue, selectedTargets, replyingTo,
            delaySeconds, sendError,
        )
    }
}
