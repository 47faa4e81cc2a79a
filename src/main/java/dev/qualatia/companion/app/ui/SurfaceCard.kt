/*
 * Draws a full-width card: a Column clipped to 14dp rounded corners and filled with the theme's
 * card color, with the caller's content stacked inside.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** A rounded card surface that stacks its content, as in the new-conversation sheet. */
@Composable
fun SurfaceCard(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the fill is cut to the rounded shape; no padding is added,
    // so content reaches the edges unless the caller pads it.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(QualatiaTheme.colors.card),
        content = content,
    )
}
