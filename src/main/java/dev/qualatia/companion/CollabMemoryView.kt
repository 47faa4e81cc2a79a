/*
 * Groups memory facts and topics into one view, both defaulting to empty.
 */
package dev.qualatia.companion

data class CollabMemoryView(
    val facts: List<CollabMemoryFact> = emptyList(),
    val topics: List<CollabMemoryTopic> = emptyList(),
)
