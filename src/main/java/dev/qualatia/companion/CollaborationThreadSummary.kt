/*
 * Immutable thread summary; agentId, memberId, updatedAt default empty, unreadCount to zero.
 */
package dev.qualatia.companion

data class CollaborationThreadSummary(
    val id: String,
    val kind: String,
    val name: String,
    val subtitle: String,
    val agentId: String = "",
    val memberId: String = "",
    val unreadCount: Int = 0,
    val updatedAt: String = "",
)
