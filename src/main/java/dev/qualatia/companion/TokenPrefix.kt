/*
 * Maps composer trigger characters to prefixes; from returns null for any other character.
 */
package dev.qualatia.companion

enum class TokenPrefix(val symbol: Char) {
    Slash('/'),
    File('@'),
    Tag('#'),
    Agent('&'),
    Dollar('$');

    companion object {
        fun from(symbol: Char): TokenPrefix? = entries.firstOrNull { it.symbol == symbol }
    }
}
