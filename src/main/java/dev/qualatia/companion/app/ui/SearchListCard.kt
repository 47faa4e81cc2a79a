/*
 * Supplies a search field and a results card, both built on UnifiedSearchBar. SearchListCard
 * places the query field above a rounded, bordered card, and each SearchResultItem becomes a
 * tappable row with an icon, a title, an optional subtitle and an optional badge. A tap runs the
 * item's action. The caller owns both the query and the filtered list, so this code only draws
 * them and reports input.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** The search field alone, before anything is typed; the same field as UnifiedSearchBar. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) =
    UnifiedSearchBar(value, onValueChange, placeholder)

/** The search field with its results below in a card; emptyTitle shows when nothing matches. */
@Composable
fun <ID> SearchListCard(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    items: List<SearchResultItem<ID>>,
    emptyTitle: String,
) {
    val colors = QualatiaTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        UnifiedSearchBar(query, onQueryChange, placeholder)
        Column(Modifier.fillMaxWidth().clip(shape).background(colors.card).border(0.6.dp, colors.stroke, shape)) {
            // When there are no items, emptyTitle is shown and the loop below draws nothing.
            if (items.isEmpty()) {
                Text(emptyTitle, Modifier.padding(16.dp), color = colors.textSecondary, fontSize = 14.sp)
            }
            items.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(Modifier.padding(start = 44.dp), color = colors.hairline)
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = item.action).padding(horizontal = 14.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has a null contentDescription, so only the texts are announced.
                    Icon(item.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textSecondary)
                    Column(Modifier.weight(1f)) {
                        Text(item.title, color = colors.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Only a null subtitle is skipped; an empty string still adds a line.
                        item.subtitle?.let { Text(it, color = colors.textTertiary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
                    // A badge without its own colour falls back to textSecondary.
                    item.badge?.let { Text(it, color = item.badgeColor ?: colors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}
