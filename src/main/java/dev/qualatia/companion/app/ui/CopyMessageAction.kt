package dev.qualatia.companion.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.parseCollabStructuredMessage

/** Copies the clean message text, or raw content when the clean text is blank. */
internal class CopyMessageAction(
    private val msg: CollabSpaceMessage,
    private val clipboard: ClipboardManager,
) : () -> Unit {
    override fun invoke() {
        val clean = parseCollabStructuredMessage(msg.envelope.content).cleanText
        // Raw envelope content is the fallback, so a message whose parsed clean text is blank
        // still copies something.
        clipboard.setText(AnnotatedString(if (clean.isBlank()) msg.envelope.content else clean.toString()))
    }
}
