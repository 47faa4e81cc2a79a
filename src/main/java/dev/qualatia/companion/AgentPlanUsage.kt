/*
 * Plan usage snapshot whose fields default to null or an empty list.
 */
package dev.qualatia.companion

data class AgentPlanUsage(
    val planType: String? = null,
    val windows: List<PlanUsageWindow> = emptyList(),
    val credits: PlanCredits? = null,
)
