/*
 * Plan credit info: balance defaults to null and unlimited to false.
 */
package dev.qualatia.companion

data class PlanCredits(val balance: String? = null, val unlimited: Boolean = false)
