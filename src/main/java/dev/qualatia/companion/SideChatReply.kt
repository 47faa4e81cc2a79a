package dev.qualatia.companion

/**
 * Tool calls have no default, so every reply must supply a list.
 */
data class SideChatReply(
    val content: String,
    /** Tool calls made during the reply. */
    val toolCalls: List<SideChatToolCall>
)
