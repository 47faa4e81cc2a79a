/*
 * Composer content piece: plain text, or a token with its raw text.
 */
package dev.qualatia.companion

sealed class ComposerSegment {
    data class Text(val value: String) : ComposerSegment()

    data class Token(
        val token: ComposerToken,
        val raw: String,
    ) : ComposerSegment()
}
