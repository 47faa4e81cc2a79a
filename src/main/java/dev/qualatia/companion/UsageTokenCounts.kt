package dev.qualatia.companion

/**
 * Example: totalTokens 0 with parts 10, 5, 2, 3 resolves to 20.
 */
data class UsageTokenCounts(
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cacheWriteTokens: Long = 0,
    val cacheReadTokens: Long = 0,
    val totalTokens: Long = 0,
) {
    // Falls back to the sum of the parts when no positive total was reported.
    val resolvedTotal: Long
        get() = totalTokens.takeIf { it > 0 }
            ?: (inputTokens + outputTokens + cacheWriteTokens + cacheReadTokens)
}
