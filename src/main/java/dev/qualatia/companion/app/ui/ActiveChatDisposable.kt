package dev.qualatia.companion.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable for the `DisposableEffect` around a collaboration chat: when the effect leaves
 * composition, the chat is reported as no longer active.
 */
internal class ActiveChatDisposable(
    private val onActiveChatChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * Only ever reports false; this class never marks the chat active.
     */
    override fun dispose() { onActiveChatChanged(false) }
}
