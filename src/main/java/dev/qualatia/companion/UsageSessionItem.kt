/*
 * Carries one usage session's identifiers, optional metadata and token counts from several
 * sources.
 */
package dev.qualatia.companion

data class UsageSessionItem(
    val sessionId: String,
    val workspaceId: String,
    val folder: String? = null,
    val agentId: String? = null,
    val timestamp: Long = 0,
    val model: String? = null,
    val tokens: UsageSourcedTokens = UsageSourcedTokens(),
    val cost: Double? = null,
    val summary: String? = null,
    val turns: Int? = null,
) {
    /**
     * Blank or missing summary falls back to a label with the first eight id characters, e.g.
     * "abcdef12".
     */
    val displayTitle: String
        get() = summary?.trim()?.takeIf { it.isNotEmpty() } ?: "会话 ${sessionId.take(8)}"
}
