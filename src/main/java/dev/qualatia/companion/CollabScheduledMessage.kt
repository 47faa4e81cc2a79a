/*
 * Scheduled message record where only id is required; status defaults to null.
 */
package dev.qualatia.companion

data class CollabScheduledMessage(
    val id: String,
    val spaceId: String = "",
    val content: String = "",
    val deliverAt: String = "",
    val status: String? = null,
)
