package dev.qualatia.companion

/**
 * Composer data. Token semantics are parsed back from the visible composite text.
 */
data class TokenDraft(
    val text: String = ""
) {
    fun materialize(): String = serializeComposerBackendMessage(text)
    /**
     * Blankness is judged on the serialized message, not the raw text.
     */
    fun isBlank(): Boolean = materialize().isBlank()
}
