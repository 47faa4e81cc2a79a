/*
 * Animates the list to its final item and skips an empty list, since count - 1 would be -1.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLastTimelineItem(listState: LazyListState) {
    val count = listState.layoutInfo.totalItemsCount
    if (count > 0) {
        listState.animateScrollToItem(count - 1)
    }
}
