/*
 * Renders the timeline entry at index as a MessageRow inside a lazy list item, and turns a file
 * click into a write of that change to diffTarget.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.FileChangeItem
import dev.qualatia.companion.TimelineItem

@Composable
internal fun LazyItemScope.TimelineMessageItem(
    items: List<TimelineItem>,
    agentId: String,
    agent: CatalogAgent?,
    diffTarget: MutableState<FileChangeItem?>,
    index: Int,
) {
    // index must lie in 0 until items.size, or this lookup throws.
    val item = items[index]
    MessageRow(
        item = item,
        agentId = agentId,
        agent = agent,
        onFileClick = { change -> diffTarget.value = change },
    )
}
