/*
 * Record of one tool call; id, name, status and summary are all required.
 */
package dev.qualatia.companion

data class SideChatToolCall(
    val id: String,
    val name: String,
    val status: String,
    val summary: String
)
