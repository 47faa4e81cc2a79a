/*
 * Places a popup 8 pixels left of a press point, ignoring anchor bounds and layout direction, and
 * keeps it 16 pixels inside the window.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class PressAnchorPosition(private val anchor: Offset) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val left = anchor.x - 8f
        val top = anchor.y
        // Floored at 16 so the max passed to coerceIn never falls below its min: a 390-wide popup
        // in a 400-wide window gives -6, which is raised to 16.
        val maxX = (windowSize.width - popupContentSize.width - 16).coerceAtLeast(16)
        val maxY = (windowSize.height - popupContentSize.height - 16).coerceAtLeast(16)
        return IntOffset(
            x = left.toInt().coerceIn(16, maxX),
            y = top.toInt().coerceIn(16, maxY),
        )
    }
}
