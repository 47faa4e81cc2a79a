/*
 * Flat, immutable row for displaying one timeline entry, keyed by id, with a free-form kind string
 * and a tone.
 */
package dev.qualatia.companion

data class TimelineRow(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val tone: TimelineTone,
    val thinking: String = "",
    val thinkingExpanded: Boolean = false,
    val thinkingDurationMs: Int? = null,
    val toolName: String = "",
    val pendingKind: PendingKind? = null,
    val pendingId: String = "",
    val conversationId: String = "",
    val turnId: String = "",
    val childConversationId: String = "",
    val options: List<PendingOption> = emptyList(),
    val toolKind: String = "",
    val toolStatus: String = "",
    val toolInput: String = "",
    val modelName: String? = null,
)
