/*
 * Holds a mention's start and end offsets and its query text.
 */
package dev.qualatia.companion

data class MentionToken(
    val start: Int,
    val end: Int,
    val query: String,
)
