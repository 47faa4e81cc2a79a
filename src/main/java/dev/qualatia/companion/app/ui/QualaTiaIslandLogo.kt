/*
 * Shows the dark logo centred in a circle outlined in the phase colour, with the border and
 * padding both scaled from the single size parameter.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import dev.qualatia.companion.app.R
import dev.qualatia.companion.app.monitor.QualaTiaActivityPhase

/** The app logo on the dark island, ringed in the colour of the task phase. */
@Composable
fun QualaTiaIslandLogo(phase: QualaTiaActivityPhase, size: Dp) {
    // The border is 6% of the size, so a 40.dp logo gets a 2.4.dp ring.
    Box(
        modifier = Modifier.size(size).border(size * 0.06f, phaseColor(phase), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The 14% padding on each side keeps the image clear of the border; with a null content
        // description the image is treated as decorative.
        Image(painterResource(R.drawable.logo_dark), contentDescription = null, modifier = Modifier.padding(size * 0.14f))
    }
}
