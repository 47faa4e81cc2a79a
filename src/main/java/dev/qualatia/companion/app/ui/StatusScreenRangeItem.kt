/*
 * Draws one row with a fixed caption on the left and a segmented control on the right, with one
 * tab for each UsageDateRange entry. The chosen range lives in the caller's MutableState. Tapping
 * a tab writes its range there, and Compose then recomposes every tab so the selected styling
 * moves. Any other reader of that state sees the new range as well.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.UsageDateRange
import dev.qualatia.companion.app.ui.theme.CompanionColors

/** Date range label with segmented date range tabs. */
@Composable
internal fun LazyItemScope.StatusScreenRangeItem(
  colors: CompanionColors,
  dateRange: MutableState<UsageDateRange>,
) {
  // The caption has weight 1f, so it takes all the width the fixed 168 dp control leaves.
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = "统计区间",
      modifier = Modifier.weight(1f),
      color = colors.textSecondary,
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium,
    )
    // The track is fixed at 168 dp, and its 2 dp padding leaves a strip of track color showing
    // around the selected thumb.
    Row(
      modifier =
        Modifier.width(168.dp).clip(RoundedCornerShape(8.dp)).background(colors.segmentedTrack).padding(2.dp),
    ) {
      // Tabs follow enum declaration order and share the track equally because each has weight 1f;
      // with three entries each would get about (168 − 4) / 3 ≈ 54.7 dp.
      UsageDateRange.entries.forEach { range ->
        val selected = dateRange.value == range
        // The shadow comes before clip so it can draw outside the rounded thumb; unselected tabs
        // get neither shadow nor background color.
        Text(
          text = range.label,
          modifier =
            Modifier.weight(1f)
              .then(
                if (selected) Modifier.shadow(1.5.dp, RoundedCornerShape(6.dp), ambientColor = Color.Black.copy(alpha = 0.08f))
                else Modifier
              )
              .clip(RoundedCornerShape(6.dp))
              .background(if (selected) colors.segmentedThumb else Color.Transparent)
              .clickable { dateRange.value = range }
              .padding(horizontal = 0.dp, vertical = 5.dp),
          color = if (selected) colors.textPrimary else colors.textSecondary,
          fontSize = 12.sp,
          fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
          textAlign = TextAlign.Center,
        )
      }
    }
  }
}
