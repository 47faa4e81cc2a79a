/*
 * Wraps Material 3 pull-to-refresh so screens supply only a flag, a callback and their content.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Pull-to-refresh around a list; the spinner follows refreshing. */
@Composable
fun CompanionRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller owns refreshing: the spinner stays only while it is true, so onRefresh must lead
    // to it becoming false again.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier) { content() }
}
