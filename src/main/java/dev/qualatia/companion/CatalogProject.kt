/*
 * Plain value record for a project; path defaults to empty.
 */
package dev.qualatia.companion

data class CatalogProject(val id: String, val name: String, val path: String = "")
