/*
 * Collapses the dynamic island once a vertical drag has moved more than 20 pixels upward in total
 * since it started.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDynamicIslandCollapseDrag(
    expanded: MutableState<Boolean>,
) {
    // Only an upward swipe past the slop collapses the island.
    val slopPx = 20f
    var total = 0f
    detectVerticalDragGestures(
        onDragStart = { total = 0f },
        onVerticalDrag = { _, dy ->
            total += dy
            if (total < -slopPx) {
                // Upward dy is negative: -12 then -10 sums to -22, which collapses the island.
                expanded.value = false
            }
        },
    )
}
