/*
 * Per-day usage row; cost and turns default to null, and modelsUsed defaults to an empty list.
 */
package dev.qualatia.companion

data class UsageDailyItem(
    val date: String,
    val sessions: Int,
    val tokens: UsageSourcedTokens,
    val cost: Double? = null,
    val modelsUsed: List<String> = emptyList(),
    val turns: Int? = null,
)
