package dev.qualatia.companion

/**
 * Grouped reaction data for display.
 */
data class GroupedReaction(
    val emoji: String,
    val count: Int,
    val byUser: Boolean
)
