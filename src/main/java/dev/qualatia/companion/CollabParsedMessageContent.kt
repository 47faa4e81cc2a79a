/*
 * Holds message text with its embedded cards and handoffs pulled out, plus a line count and a
 * collapse flag derived from cleanText.
 */
package dev.qualatia.companion

data class CollabParsedMessageContent(
    val cleanText: String,
    val cards: List<CollabEmbeddedCard> = emptyList(),
    val handoffs: List<CollabEmbeddedHandoff> = emptyList(),
    val lineCount: Int = countCollabMessageLines(cleanText),
    val isCollapsible: Boolean = shouldCollapseLongMessage(cleanText),
) {
    val card: CollabEmbeddedCard?
        get() = cards.firstOrNull()

    val handoff: CollabEmbeddedHandoff?
        get() = handoffs.firstOrNull()

    val hasStructuredBlocks: Boolean
        get() = cards.isNotEmpty() || handoffs.isNotEmpty()
}
