/*
 * Pairs a space id with its display name and an optional lead member id.
 */
package dev.qualatia.companion

data class CollabSpaceSummary(
    val spaceId: String,
    val name: String,
    val leadMemberId: String? = null,
)
