/*
 * Holds the cost in micro units, request count and token total for one model.
 */
package dev.qualatia.companion.app.data

data class QualaTiaModelUsage(
    val modelId: String,
    val costMicro: Long,
    val requests: Int,
    val tokens: Long
)
