/*
 * Last-message summary in which seq, preview, origin and creation time may all be null.
 */
package dev.qualatia.companion

data class CollabLastMessage(
    val seq: Int? = null,
    val preview: String? = null,
    val origin: String? = null,
    val createdAt: String? = null,
)
