/*
 * Renders a vertical list of collapsible sections, each with a tappable header and an animated
 * body of child rows. Which sections are open is kept in one remembered set of section ids. Each
 * header tap replaces that set, which recomposes the menu and drives both the header styling and
 * the body's visibility. Child rows compare their id with selectedId to choose highlight styling,
 * and each row runs its own item action when clicked. The menu never changes selection itself, so
 * the caller must pass a new selectedId to move the highlight.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono

// Expandable menu sections.
//
// Each section is a parent header (icon + label + count badge) that
// expands to a list of accented child rows on tap. The sections
// themselves are independent of one another — multiple can be open
// at the same time.
//
// Generic over the row id; the row whose id equals selectedId is
// highlighted, and a null selectedId highlights nothing.

@Composable
fun <ID> BranchedMenu(
    sections: List<BranchedSection<ID>>,
    selectedId: ID? = null,
    expandedIds: Set<String>? = null,
    modifier: Modifier = Modifier,
) {
    val colors = QualatiaTheme.colors

    // Manage open/closed state internally so callers don't have to
    // wire it. Default = all open.
    var expandedSet by remember(sections.map { it.id }) {
        // expandedIds is read only when this state is created, which happens again only when the
        // list of section ids changes in content or order. Passing a different expandedIds later
        // has no effect until then. A null value opens every section, and an empty set starts them
        // all closed.
        mutableStateOf(expandedIds ?: sections.map { it.id }.toSet())
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Open state is looked up by section id, so two sections that share an id open and close
        // together.
        sections.forEach { section ->
            val isOpen = expandedSet.contains(section.id)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Parent header row.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                // isOpen is captured from the composition that built this lambda.
                                // Assigning a new set rather than mutating one is what lets the
                                // state change trigger recomposition.
                                expandedSet =
                                    if (isOpen) {
                                        expandedSet - section.id
                                    } else {
                                        expandedSet + section.id
                                    }
                            }
                            .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is decorative, and the title text beside it carries the meaning for
                    // accessibility.
                    Icon(
                        imageVector = section.icon,
                        contentDescription = null,
                        tint = if (isOpen) colors.textPrimary else colors.textSecondary,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        text = section.title,
                        color = if (isOpen) colors.textPrimary else colors.textSecondary,
                        fontSize = 14.5.sp,
                        fontWeight = if (isOpen) FontWeight.SemiBold else FontWeight.Medium,
                    )
                    // The weighted spacer takes all leftover width, which pushes the count badge
                    // to the right edge.
                    Spacer(Modifier.weight(1f))
                    // An explicit section.count overrides the item total. With count null and
                    // three items the badge shows "3". With count set to 0 the badge is hidden
                    // even if items exist.
                    val count = section.count ?: section.items.size
                    if (count > 0) {
                        Text(
                            text = "$count",
                            modifier =
                                Modifier
                                    .clip(CircleShape)
                                    .background(colors.textPrimary.copy(alpha = 0.06f))
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                            style =
                                TextStyle(
                                    color = colors.textSecondary,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = plexMono,
                                ),
                        )
                    }
                }

                // Expanded body — vertical rule + indented children.
                AnimatedVisibility(
                    visible = isOpen && section.items.isNotEmpty(),
                    enter =
                        expandVertically(animationSpec = spring(dampingRatio = 0.86f)) + fadeIn(),
                    exit = shrinkVertically(animationSpec = spring(dampingRatio = 0.86f)) + fadeOut(),
                ) {
                    // IntrinsicSize.Min gives this row a definite height equal to the children
                    // column, so the rule's fillMaxHeight spans exactly the child list. A section
                    // that is open but has no items never shows this body, though its header still
                    // restyles.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(start = 13.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The vertical rule is inset 6dp at the top and bottom so it stops short
                        // of the first and last child rows.
                        Box(
                            modifier =
                                Modifier
                                    .padding(vertical = 6.dp)
                                    .width(1.5.dp)
                                    .fillMaxHeight()
                                    .background(colors.textPrimary.copy(alpha = 0.14f)),
                        )
                        Column(
                            modifier = Modifier.padding(start = 14.dp).fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // The null check on selectedId means that when ID is a nullable type,
                            // an item whose id is null is not highlighted while nothing is
                            // selected.
                            section.items.forEach { item ->
                                val isSelected =
                                    selectedId != null && selectedId == item.id
                                val rowShape = RoundedCornerShape(10.dp)
                                // The clip comes before clickable so the ripple stays inside the
                                // rounded shape. Padding comes after clickable so the touch target
                                // includes the padded edges.
                                Row(
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .height(38.dp)
                                            .clip(rowShape)
                                            .background(
                                                if (isSelected) {
                                                    colors.textPrimary.copy(alpha = 0.08f)
                                                } else {
                                                    Color.Transparent
                                                },
                                            )
                                            .clickable(onClick = item.action)
                                            .padding(horizontal = 12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Selection dot.
                                    if (isSelected) {
                                        // The 6dp dot appears only on the selected row, so the
                                        // label shifts right by the dot plus the 8dp spacing when
                                        // selected.
                                        Box(
                                            modifier =
                                                Modifier
                                                    .size(6.dp)
                                                    .clip(CircleShape)
                                                    .background(colors.textPrimary),
                                        )
                                    }
                                    // The label and the trailing spacer split the width left after
                                    // the dot, subtitle and badge. Because fill is false, the
                                    // label may be narrower than its share but never wider, and it
                                    // ellipsizes on one line beyond that.
                                    Text(
                                        text = item.label,
                                        modifier = Modifier.weight(1f, fill = false),
                                        color = if (isSelected) colors.textPrimary else colors.textSecondary,
                                        fontSize = 14.sp,
                                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                    // A null or blank subtitle adds no Text, so it leaves no empty
                                    // gap in the row.
                                    item.subtitle?.takeIf { it.isNotBlank() }?.let { subtitle ->
                                        Text(
                                            text = subtitle,
                                            style =
                                                TextStyle(
                                                    color = colors.textTertiary,
                                                    fontSize = 12.sp,
                                                    fontFamily = plexMono,
                                                ),
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                        )
                                    }
                                    // This spacer keeps the badge pinned to the right edge
                                    // whatever the label's width.
                                    Spacer(Modifier.weight(1f))
                                    // Blank badges are skipped like subtitles. When the item has
                                    // no tint, the badge uses the theme's secondary text color.
                                    item.badge?.takeIf { it.isNotBlank() }?.let { badge ->
                                        Text(
                                            text = badge,
                                            style =
                                                TextStyle(
                                                    color = item.tint ?: colors.textSecondary,
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.SemiBold,
                                                    fontFamily = plexMono,
                                                ),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
