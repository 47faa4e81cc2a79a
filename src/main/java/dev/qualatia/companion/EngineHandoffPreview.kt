/*
 * Immutable record of packed and omitted counts, token total against budget, and the resulting
 * prompt text.
 */
package dev.qualatia.companion

data class EngineHandoffPreview(
    val sourceEngine: String,
    val targetEngine: String,
    val packedCount: Int,
    val omittedCount: Int,
    val totalTokens: Int,
    val tokenBudget: Int,
    val promptText: String,
)
