/*
 * Maps a task phase to a colour and an icon for compact status displays. phaseColor gives three
 * named phases their own colours and every other phase one shared colour. PhaseBadgePill reuses
 * phaseColor, so a pill's tint always follows that mapping. PhaseIcon instead takes its colour
 * from the caller and uses the phase's short label as the icon's content description.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.monitor.QualaTiaActivityPhase

/** The colour of a task phase on the dark island: blue while working, orange, green or red otherwise. */
internal fun phaseColor(phase: QualaTiaActivityPhase): Color = when (phase) {
    QualaTiaActivityPhase.WaitingInput -> Color(0xFFFF9F0A)
    QualaTiaActivityPhase.Completed -> Color(0xFF30D158)
    QualaTiaActivityPhase.Failed -> Color(0xFFFF453A)
    else -> Color(0xFF0A84FF)
}

/** The glyph of a task phase in the given colour and size. */
@Composable
fun PhaseIcon(phase: QualaTiaActivityPhase, color: Color, sizeDp: Dp) {
    // Every phase is listed with no else, so a new phase will not compile until it gets an icon
    // here, while phaseColor gives it the shared default.
    val icon = when (phase) {
        QualaTiaActivityPhase.Thinking -> Icons.Rounded.Psychology
        QualaTiaActivityPhase.Exploring -> Icons.Rounded.Search
        QualaTiaActivityPhase.Developing -> Icons.Rounded.Code
        QualaTiaActivityPhase.Verifying -> Icons.Rounded.FactCheck
        QualaTiaActivityPhase.Summarizing -> Icons.Rounded.Summarize
        QualaTiaActivityPhase.WaitingInput -> Icons.Rounded.HourglassTop
        QualaTiaActivityPhase.Completed -> Icons.Rounded.CheckCircle
        QualaTiaActivityPhase.Failed -> Icons.Rounded.ErrorOutline
    }
    Icon(icon, contentDescription = phase.shortLabel, modifier = Modifier.size(sizeDp), tint = color)
}

/** A small pill with the stage title, tinted by the phase. */
@Composable
fun PhaseBadgePill(phase: QualaTiaActivityPhase, text: String) {
    // The background is the phase colour at 20% alpha behind text in the full colour. A blank text
    // falls back to the phase's short label.
    val tint = phaseColor(phase)
    Text(
        text.ifBlank { phase.shortLabel },
        modifier = Modifier.clip(CircleShape).background(tint.copy(alpha = 0.2f)).padding(horizontal = 6.dp, vertical = 1.5.dp),
        color = tint,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
