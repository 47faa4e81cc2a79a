/*
 * Immutable task entry with id, label, lifecycle status and optional priority.
 */
package dev.qualatia.companion

data class PlanTask(
    val id: Int,
    val label: String,
    val status: Status,
    val priority: String? = null,
) {
    enum class Status { Pending, Running, Completed }
}
