/*
 * Draws a tappable header for a shelf of finished kanban sessions, with an animated list of those
 * sessions below it. Tapping the header flips the shared expansion flag. While a search is active,
 * the list stays visible whatever the flag says. The header shows a chevron for the effective
 * expanded state, a check-mark icon, a label and the number of entries in doneList. The list
 * itself comes from DoneSessionCardsContent, which gets the catalog, the model and the shared
 * mutable states unchanged.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors

/**
 * Header row for the completed-sessions shelf, with the list below it. The catalog, model and
 * context-menu state are only passed through to DoneSessionCardsContent.
 */
@Composable
internal fun LazyItemScope.CompletedShelfHeader(
    isSearching: Boolean,
    isCompletedShelfExpanded: MutableState<Boolean>,
    colors: CompanionColors,
    haptic: HapticFeedback,
    doneList: List<KanbanSessionSummary>,
    uiState: UiState,
    workspaces: List<CatalogWorkspace>,
    projects: List<CatalogProject>,
    model: CompanionModel,
    kanbanSessions: MutableState<List<KanbanSessionSummary>>,
    contextAnchor: MutableState<Offset>,
    contextTarget: MutableState<KanbanSessionSummary?>
) {
    // While searching, the shelf is always shown expanded.
    val expanded = isSearching || isCompletedShelfExpanded.value
    // The 8dp spacing separates the header row from the list that animates in below it.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clip comes before background and clickable so the fill and the touch ripple stay inside
        // the rounded corners, and padding comes after clickable so the whole padded card is the
        // touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.card)
                .border(0.6.dp, colors.stroke, RoundedCornerShape(14.dp))
                .clickable {
                    // The haptic fires on every tap, even during a search when nothing on screen
                    // changes.
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // This flips the stored flag, not `expanded`, so taps during a search are
                    // remembered. For example, with the flag false while searching, the list
                    // shows; a tap sets the flag to true, and the list stays open after the search
                    // ends.
                    isCompletedShelfExpanded.value = !isCompletedShelfExpanded.value
                }
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chevron follows `expanded` rather than the raw flag, so during a search it
            // always points down to match the visible list.
            Icon(
                imageVector = if (expanded) Icons.Rounded.KeyboardArrowDown else Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.textSecondary
            )
            // The check mark is tinted StatusGreen at 88% opacity.
            Icon(Icons.Rounded.Verified, contentDescription = null, modifier = Modifier.size(15.dp), tint = StatusGreen.copy(alpha = 0.88f))
            // The weight of 1f gives the label all leftover row width, which pushes the count
            // badge to the trailing edge.
            Text(
                "\u5df2\u5b8c\u6210\u5386\u53f2\u4f1a\u8bdd",
                modifier = Modifier.weight(1f),
                color = colors.textSecondary,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold
            )
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(colors.textPrimary.copy(alpha = 0.08f))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            ) {
                // The tnum font feature gives all digits the same width, so the badge keeps its
                // size as the count changes; an empty doneList shows 0.
                Text(
                    "${doneList.size}",
                    style = TextStyle(color = colors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")
                )
            }
        }
        // Visibility follows `expanded`, so a search forces the list open; it expands and fades in
        // on entry and shrinks and fades out on exit.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically().plus(fadeIn()),
            exit = shrinkVertically().plus(fadeOut())
        ) {
            // The shared UiState is passed under the parameter name `state`.
            DoneSessionCardsContent(
                doneList = doneList,
                state = uiState,
                workspaces = workspaces,
                projects = projects,
                model = model,
                haptic = haptic,
                kanbanSessions = kanbanSessions,
                contextAnchor = contextAnchor,
                contextTarget = contextTarget
            )
        }
    }
}
