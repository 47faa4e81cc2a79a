/*
 * Stops dictation when the prompt bar's effect is disposed, through a helper that releases the
 * shared recognizer and clears the recording flag.
 */
package dev.qualatia.companion.app.ui

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PromptBarDictationDisposable(
    private val speechRecognizer: MutableState<Any?>,
    private val isRecording: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        promptBarStopDictation(speechRecognizer, isRecording)
    }
}

/** Stops and releases the dictation recognizer, if one is running, and clears the recording flag. */
internal fun promptBarStopDictation(speechRecognizer: MutableState<Any?>, isRecording: MutableState<Boolean>) {
    (speechRecognizer.value as? SpeechRecognizer)?.let {
        it.stopListening()
        it.destroy()
    }
    // Cleared even when the value was not a SpeechRecognizer, so a second call finds null and does
    // nothing more.
    speechRecognizer.value = null
    isRecording.value = false
}
