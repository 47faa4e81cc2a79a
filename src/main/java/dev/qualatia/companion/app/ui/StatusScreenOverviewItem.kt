/*
 * Shows already loaded usage statistics as one lazy-list item, leaving all drawing to
 * UsageOverviewContent.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.qualatia.companion.ProjectUsageStatistics

/** Usage overview for the loaded statistics. */
@Composable
internal fun LazyItemScope.StatusScreenOverviewItem(stats: ProjectUsageStatistics) {
  UsageOverviewContent(stats)
}
