/*
 * Draws the top item of a session list: a search field, a segmented selector over every
 * SessionListOrganization value, and a count of the merged sessions. The search text and the
 * chosen organization live in two MutableState holders supplied by the caller. Typing or tapping a
 * segment writes into those holders, so any composable reading them recomposes with the new query
 * or grouping. Of the session list, only its size is read here.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.ui.theme.CompanionColors

/**
 * Holds no state of its own; both mutable holders are owned and read by whoever builds this
 * header.
 */
private class SessionListHeader(
  private val searchQueryState: MutableState<String>,
  private val colors: CompanionColors,
  private val mergedSessions: List<KanbanSessionSummary>,
  private val organizationState: MutableState<SessionListOrganization>,
) {
  @Composable
  fun LazyItemScope.Content() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each keystroke replaces the whole shared query string, so the search field always shows
        // exactly what the caller holds.
        UnifiedSearchBar(
            query = searchQueryState.value,
            onQueryChange = { searchQueryState.value = it },
            placeholder = "搜索会话、分支或模型…",
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The track's 2.5 dp inner padding leaves a visible rim around the highlighted
            // segment's thumb.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.segmentedTrack)
                    .padding(2.5.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Segments follow the enum's declaration order, and exactly one matches the
                // current state, so exactly one is highlighted.
                SessionListOrganization.entries.forEach { organization ->
                    val selected = organizationState.value == organization
                    // Modifier order matters here: the shadow is applied before the clip so it is
                    // not cut off, the background after the clip so it is rounded, and the padding
                    // after clickable so the padded area is tappable.
                    Text(
                        text = organization.label,
                        color = if (selected) colors.textPrimary else colors.textSecondary,
                        fontSize = 12.5.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        modifier = Modifier
                            .then(
                                if (selected) Modifier.shadow(
                                    elevation = 1.5.dp,
                                    shape = RoundedCornerShape(8.dp),
                                    ambientColor = Color.Black.copy(alpha = 0.08f),
                                ) else Modifier
                            )
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) colors.segmentedThumb else Color.Transparent)
                            .clickable { organizationState.value = organization }
                            .padding(horizontal = 12.dp, vertical = 5.5.dp),
                    )
                }
            }
            // Pushes the session count to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // Tabular figures ("tnum") keep digits equal width, so the label does not jitter as
            // the count changes.
            Text(
                text = "${mergedSessions.size} 个会话",
                style = TextStyle(
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFeatureSettings = "tnum",
                ),
            )
        }
    }
  }
}
