/*
 * Draws a 4dp pill-shaped track in faint white, with a tinted fill whose width follows an animated
 * progress value.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A thin progress bar (0..1) in the tint that glides to each new value. */
@Composable
fun TaskSmoothProgressBar(progress: Float, tint: Color) {
    // Clamping before animating keeps the target in 0..1, so 1.4 animates to a full bar and -0.2
    // to an empty one.
    val shown by animateFloatAsState(progress.coerceIn(0f, 1f), label = "bar")
    Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.12f))) {
        // The fill width is shown times the track width, so 0.25 covers a quarter of the track
        // from the start edge.
        Box(Modifier.fillMaxWidth(shown).fillMaxHeight().clip(CircleShape).background(tint))
    }
}
