/*
 * Pairs an emoji with an actor string; equality compares both fields.
 */
package dev.qualatia.companion

data class CollabReaction(
    val emoji: String,
    val actor: String,
)
