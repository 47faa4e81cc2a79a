/*
 * Flat message row with a Long sequence number, sender name and kind, content and plain-string
 * receipts.
 */
package dev.qualatia.companion

data class CollaborationMessageItem(
    val id: String,
    val seq: Long,
    val senderName: String,
    val senderKind: String,
    val agentId: String = "",
    val content: String,
    val createdAt: String = "",
    val receipts: List<String> = emptyList(),
)
