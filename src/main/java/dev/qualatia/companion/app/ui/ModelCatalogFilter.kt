/*
 * Catalog filter choices: all, favorites, or one provider given by agentId.
 */
package dev.qualatia.companion.app.ui

sealed interface ModelCatalogFilter {
    data object All : ModelCatalogFilter
    data object Favorites : ModelCatalogFilter
    data class Provider(val agentId: String, val title: String) : ModelCatalogFilter
}
