/*
 * Chat message with a role and content; tool calls default to empty and the error flag to false.
 */
package dev.qualatia.companion

data class SideChatMessage(
    val id: String,
    val role: String,
    val content: String,
    val toolCalls: List<SideChatToolCall> = emptyList(),
    val isError: Boolean = false
)
