/*
 * Carries one memory topic: key, title, and optional preview and content.
 */
package dev.qualatia.companion

data class CollabMemoryTopic(
    val topic: String,
    val title: String,
    val preview: String? = null,
    val content: String? = null,
)
