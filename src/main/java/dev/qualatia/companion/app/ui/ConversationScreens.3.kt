package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

// Section header (icon, title, count) followed by the grouped card list of its sessions.
@Composable
private fun SessionSectionBlock(
    title: String,
    tint: Color,
    icon: ImageVector,
    sessions: List<KanbanSessionSummary>,
    state: UiState,
    selected: Boolean,
    workspaceName: (String) -> String,
    onSessionClick: (KanbanSessionSummary) -> Unit,
    onSessionMenu: (KanbanSessionSummary, Offset) -> Unit,
) {
    val colors = QualatiaTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description leaves the icon out of accessibility output; the title
            // text carries the meaning.
            Icon(icon, null, Modifier.size(14.dp), tint = tint)
            Text(
                title,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Tabular figures ("tnum") give every digit the same width, so the header does not
            // shift when the count changes.
            Text(
                sessions.size.toString(),
                style = TextStyle(fontSize = 11.5.sp, color = colors.textTertiary, fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum"),
            )
            // The weighted spacer takes the leftover width, keeping the icon, title and count
            // packed at the start.
            Spacer(Modifier.weight(1f))
        }
        SessionCardGroup(
            sessions = sessions,
            state = state,
            selected = selected,
            workspaceName = workspaceName,
            onSessionClick = onSessionClick,
            onSessionMenu = onSessionMenu,
        )
    }
}

// Rounded card holding one row per session, separated by inset dividers.
@Composable
internal fun SessionCardGroup(
    sessions: List<KanbanSessionSummary>,
    state: UiState,
    selected: Boolean,
    workspaceName: (String) -> String,
    onSessionClick: (KanbanSessionSummary) -> Unit,
    onSessionMenu: (KanbanSessionSummary, Offset) -> Unit,
) {
    val colors = QualatiaTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // Clip comes before background so the fill and the rows stay inside the rounded corners, and
    // the border is drawn on top afterwards.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.card)
            .border(0.6.dp, colors.stroke, shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Every row gets the same selected flag, and each row's callbacks capture its own session,
        // so clicks and menu offsets report the right item.
        sessions.forEachIndexed { index, session ->
            SessionRowItem(
                session,
                state,
                selected,
                workspaceName(session.workspaceId),
                { onSessionClick(session) },
                { offset -> onSessionMenu(session, offset) },
            )
            // Dividers go only between rows, so a single session gets none and an empty list
            // leaves an empty bordered card.
            if (index < sessions.lastIndex) {
                // The 56.dp start inset keeps the divider from reaching the card's leading edge.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 56.dp),
                    color = colors.hairline,
                    thickness = 0.5.dp,
                )
            }
        }
    }
}
