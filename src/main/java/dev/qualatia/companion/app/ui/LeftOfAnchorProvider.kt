/*
 * Returns an offset in window pixels: the popup sits left of the anchor and is centred on it
 * vertically, then clamped into the window.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * 把气泡定位在锚点左侧：用 popup 实测宽度把右沿贴到锚点左缘再留一点 gap，
 * 左右、上下都夹回可视区，避免被屏幕边缘切掉。
 */
internal class LeftOfAnchorProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val gapF = 8
        // Example: anchor left 300 and popup width 200 give left = 300 - 200 - 8 = 92, so the
        // popup's right edge ends 8 px before the anchor.
        var left = anchorBounds.left - popupContentSize.width - gapF
        // Integer division: anchor top 100, height 40, popup height 60 gives 100 + (-20)/2 = 90.
        var top = anchorBounds.top + (anchorBounds.height - popupContentSize.height) / 2
        val edgeMargin = (8 * 1.5f).toInt()
        if (left < edgeMargin) left = edgeMargin
        // coerceAtLeast keeps maxLeft at least 12, so a popup wider than the window is pinned at
        // 12, not pushed to a negative left.
        val maxLeft = (windowSize.width - popupContentSize.width - edgeMargin).coerceAtLeast(edgeMargin)
        if (left > maxLeft) left = maxLeft
        val maxTop = (windowSize.height - popupContentSize.height - edgeMargin).coerceAtLeast(edgeMargin)
        if (top < edgeMargin) top = edgeMargin
        if (top > maxTop) top = maxTop
        return IntOffset(left, top)
    }
}
