/*
 * Holds one pending item within a conversation: its kind, id, title, body, selectable options and
 * row id.
 */
package dev.qualatia.companion

data class PendingItem(
    val conversationId: String,    // 所属对话 id
    val conversationTitle: String, // 所属对话标题
    val kind: PendingKind,
    val id: String,
    val title: String,
    val body: String,
    val options: List<PendingOption>,
    val rowId: String
)
