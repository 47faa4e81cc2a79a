/*
 * Holds usage totals for one scope with per-session, daily, model, folder and agent breakdowns,
 * and derives cost, cache hit rate, active days and average tokens from them.
 */
package dev.qualatia.companion

/**
 * 统一的项目使用统计数据类。
 */
data class ProjectUsageStatistics(
    val scope: String = "global",
    val projectId: String = "",
    val projectName: String = "全局",
    val totalSessions: Int = 0,
    val totalTokens: UsageSourcedTokens = UsageSourcedTokens(),
    val estimatedCost: Double? = null,
    val vendorEstimatedCost: Double? = null,
    val sessions: List<UsageSessionItem> = emptyList(),
    val dailyUsage: List<UsageDailyItem> = emptyList(),
    val byModel: List<UsageModelItem> = emptyList(),
    val byFolder: List<UsageFolderItem> = emptyList(),
    val byAgent: List<UsageAgentItem> = emptyList(),
    val unattributedVendorSessions: Int = 0,
    val lastUpdated: Long = 0L
) {
    /**
     * Takes the first cost available: estimated, then vendor, then summed session costs, then
     * summed model costs. A zero sum counts as absent.
     */
    val resolvedCost: Double?
        get() = estimatedCost
            ?: vendorEstimatedCost
            ?: sessions.mapNotNull { it.cost }.sum().takeIf { it > 0.0 }
            ?: byModel.mapNotNull { it.cost }.sum().takeIf { it > 0.0 }

    val cacheHitRatePercent: Double?
        get() {
            val p = totalTokens.preferred
            // Cache reads as a share of all input-side tokens: 600 input, 300 read and 100 write
            // give 30.0.
            val denominator = p.inputTokens + p.cacheReadTokens + p.cacheWriteTokens.toDouble()
            if (denominator <= 0) return null
            return (p.cacheReadTokens / denominator * 100.0)
        }

    val activeDaysCount: Int
        get() = dailyUsage.count { it.sessions > 0 || it.tokens.preferred.resolvedTotal > 0 }

    /**
     * Integer division truncates: 1000 tokens over 3 sessions gives 333.
     */
    val avgTokensPerSession: Long
        get() = if (totalSessions > 0) totalTokens.preferred.resolvedTotal / totalSessions else 0
}
