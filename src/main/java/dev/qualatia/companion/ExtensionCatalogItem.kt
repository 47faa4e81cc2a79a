package dev.qualatia.companion

/**
 * An entry in the extension catalog. Plain DTO.
 */
data class ExtensionCatalogItem(
    val id: String,
    val name: String,
    val summary: String = "",
    val kind: String = "",
    val status: String = "",
)
