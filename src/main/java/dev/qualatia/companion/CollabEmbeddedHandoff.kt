/*
 * Embedded handoff record: id and summary default to empty, while from, to, depth, ask, done and
 * constraints may be null.
 */
package dev.qualatia.companion

data class CollabEmbeddedHandoff(
    val id: String = "",
    val from: String? = null,
    val to: String? = null,
    val depth: String? = null,
    val summary: String = "",
    val ask: String? = null,
    val done: String? = null,
    val inputsConstraints: String? = null,
)
