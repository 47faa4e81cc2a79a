/*
 * Fills a dropdown with filter choices for the model catalog: all models, favorites only, and one
 * entry per provider group in list order. Every choice writes the shared activeFilter state and
 * then closes the menu through filterMenuExpanded.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ThreadSettingsFilterMenuContent(
    orderedGroups: List<ProviderModelGroup>,
    activeFilter: MutableState<ModelCatalogFilter>,
    filterMenuExpanded: MutableState<Boolean>,
) {
    QualatiaDropdownMenuItem(
        label = "全部模型",
        selected = activeFilter.value == ModelCatalogFilter.All,
        onClick = {
            activeFilter.value = ModelCatalogFilter.All
            filterMenuExpanded.value = false
        },
    )
    QualatiaDropdownMenuItem(
        label = "仅显示收藏",
        selected = activeFilter.value == ModelCatalogFilter.Favorites,
        onClick = {
            activeFilter.value = ModelCatalogFilter.Favorites
            filterMenuExpanded.value = false
        },
    )
    // Provider entries and their divider appear only with two or more groups; with zero or one
    // group the menu holds just the two fixed entries.
    if (orderedGroups.size > 1) {
        QualatiaDropdownDivider()
        orderedGroups.forEach { group ->
            QualatiaDropdownMenuItem(
                label = group.title,
                selected = (activeFilter.value as? ModelCatalogFilter.Provider)?.agentId?.equals(
                    group.agentId,
                    ignoreCase = true,
                ) == true,
                onClick = {
                    activeFilter.value = ModelCatalogFilter.Provider(
                        agentId = group.agentId,
                        title = group.title,
                    )
                    filterMenuExpanded.value = false
                },
            )
        }
    }
}
