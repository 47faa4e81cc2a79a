package dev.qualatia.companion.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PromptBarDictationDisposable(
    private val speechRecognizer: MutableState<Any?>,
    private val isRecording: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        promptBarStopDictation(speechRecognizer, isRecording)
    }
}
