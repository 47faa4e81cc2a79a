/*
 * Renders the folders list's search row, showing a bare field for a blank query and a result card
 * otherwise, with both forwarding edits to the model's project query.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.qualatia.companion.app.CompanionModel

internal class FoldersScreenSearchItem(
    private val query: String,
    private val model: CompanionModel,
    private val searchItems: List<SearchResultItem<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A whitespace-only query still counts as blank, so the result card appears only once real
        // text is typed.
        if (query.isBlank()) {
            SearchField(
                value = query,
                onValueChange = model::queryProject,
                placeholder = "搜索已导入项目与对话…",
            )
        } else {
            SearchListCard(
                query = query,
                onQueryChange = model::queryProject,
                placeholder = "搜索已导入项目与对话…",
                items = searchItems,
                emptyTitle = "未找到匹配的项目或对话",
            )
        }
    }
}
