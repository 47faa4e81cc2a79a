/*
 * Pairs a numbered turn's user text with its assistant reply text.
 */
package dev.qualatia.companion

data class SideChatContextTurn(
    val turnNumber: Int,
    val userText: String,
    val assistantText: String
)
