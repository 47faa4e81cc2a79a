/*
 * Shared dp spacing, corner radii and minimum touch size, plus sp text sizes, kept in one place
 * for Compose layouts.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AccountTokens {
    val radius = 16.dp
    val radiusSmall = 8.dp
    val cardPadding = 16.dp
    val gap = 12.dp
    val gapSmall = 8.dp
    val minTouch = 48.dp
    val display = 28.sp
    val title = 16.sp
    val body = 14.sp
    val caption = 12.5.sp
}
