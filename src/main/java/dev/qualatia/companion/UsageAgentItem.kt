/*
 * Per-agent usage row whose display name is derived from agentId through agentDisplayName.
 */
package dev.qualatia.companion

data class UsageAgentItem(
    val agentId: String,
    val sessionCount: Int,
    val tokens: UsageSourcedTokens,
    val cost: Double? = null,
) {
    val displayName: String
        get() = dev.qualatia.companion.agentDisplayName(agentId)
}
