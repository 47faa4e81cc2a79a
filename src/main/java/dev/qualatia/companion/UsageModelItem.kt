/*
 * Per-model usage row; cost is optional and defaults to null.
 */
package dev.qualatia.companion

data class UsageModelItem(
    val model: String,
    val sessionCount: Int,
    val tokens: UsageSourcedTokens,
    val cost: Double? = null,
)
