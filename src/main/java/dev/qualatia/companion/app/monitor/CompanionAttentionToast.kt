/*
 * Describes one attention toast for a conversation, workspace and agent. Its kind supplies
 * durationSeconds.
 */
package dev.qualatia.companion.app.monitor

/**
 * If createdAtMs is left out, it takes the current wall-clock milliseconds when the toast is
 * built.
 */
data class CompanionAttentionToast(
    val id: String,
    val conversationId: String,
    val workspaceId: String,
    val agentId: String,
    val projectName: String,
    val title: String,
    val subtitle: String,
    val kind: AttentionToastKind,
    val createdAtMs: Long = System.currentTimeMillis(),
)
