/*
 * Draws a progress ring on a canvas: a faint full circle serves as the track, and a round-capped
 * arc in the phase colour sits on top of it. Both use the same stroke width, so the arc lies
 * exactly over the track.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import dev.qualatia.companion.app.monitor.QualaTiaActivityPhase

/** A ring filled clockwise from the top by progress (0..1), in the phase colour; animated eases changes. */
@Composable
fun QualaTiaCircularProgressRing(progress: Float, phase: QualaTiaActivityPhase, sizeDp: Dp, strokeWidthDp: Dp, animated: Boolean) {
    // Clamping first means a value such as 1.4 draws a full ring and -0.2 an empty one. Without it
    // the arc could sweep past 360 degrees or run backwards.
    val target = progress.coerceIn(0f, 1f)
    // The animation runs even when animated is false; that flag only chooses which of the two
    // values the arc uses below.
    val shown by animateFloatAsState(target, label = "ring")
    val tint = phaseColor(phase)
    Canvas(Modifier.size(sizeDp)) {
        val stroke = strokeWidthDp.toPx()
        // Subtracting the stroke from the radius puts the stroke's outer edge on the canvas edge;
        // the arc's box, inset by half the stroke on each side, matches it.
        drawCircle(Color.White.copy(alpha = 0.14f), radius = (size.minDimension - stroke) / 2, style = Stroke(stroke))
        // Starting at -90 degrees puts the start at the top, so progress 0.25 sweeps 90 degrees
        // and ends at the right-hand side.
        drawArc(
            tint,
            startAngle = -90f,
            sweepAngle = 360f * (if (animated) shown else target),
            useCenter = false,
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(size.width - stroke, size.height - stroke),
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}
