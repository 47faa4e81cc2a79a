package dev.qualatia.companion.app.data

/**
 * QualaTiaUsage30d() yields an empty list, zero records and no model names.
 */
data class QualaTiaUsage30d(
    val byModel: List<QualaTiaModelUsage> = emptyList(),
    val totalRecords: Int = 0,
    val modelNames: Map<String, String> = emptyMap(),
)
