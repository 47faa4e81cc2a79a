/*
 * Immutable value record describing one conversation, with pinned defaulting to false.
 */
package dev.qualatia.companion

data class ConversationSummary(
    val id: String,
    val workspaceId: String,
    val title: String,
    val agentId: String,
    val status: String,
    val updatedAt: String,
    val pinned: Boolean = false
)
