/*
 * Bundles messages, scheduled messages and cards into one page; building it with all defaults
 * gives an empty page with no earlier history.
 */
package dev.qualatia.companion

data class CollabMessagesPage(
    val messages: List<CollabSpaceMessage> = emptyList(),
    val scheduled: List<CollabScheduledMessage> = emptyList(),
    val cards: List<CollabCard> = emptyList(),
    val conversationId: String? = null,
    val hasMoreBefore: Boolean = false,
    val oldestSeq: Long? = null,
)
