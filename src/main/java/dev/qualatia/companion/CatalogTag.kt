package dev.qualatia.companion

/** 快捷标签。 */
data class CatalogTag(val id: String, val name: String, val content: String = "")
