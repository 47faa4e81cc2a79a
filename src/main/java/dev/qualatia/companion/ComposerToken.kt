package dev.qualatia.companion

/**
 * One inline composer token.
 *
 * [key] is the suffix written after the prefix symbol in the storage markup.
 * [name] is the primary visible label.
 */
data class ComposerToken(
    val prefix: TokenPrefix,
    val name: String,
    val value: String = name,
    val description: String = "",
    val key: String = name,
) {
    /** Displayed label; file tokens show the bare name, all others are prefixed with their symbol. */
    val label: String
        get() = if (prefix == TokenPrefix.File) name else "${prefix.symbol}$name"

    /** Storage markup. */
    fun markup(): String = when (prefix) {
        // Agent tokens use the mention syntax; a blank value falls back to the key.
        TokenPrefix.Agent -> formatAgentMention(name, value.ifBlank { key })
        else -> formatComposerCommand(prefix.symbol, key, value)
    }
}
