/*
 * Dismisses a toast when a vertical drag has moved more than 20 pixels upward in total, calling
 * onDismiss at most once per drag.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectToastDismissDrag(onDismiss: () -> Unit) {
    // Dismiss once the accumulated upward drag passes the slop.
    val slopPx = 20f
    var total = 0f
    var dismissed = false
    detectVerticalDragGestures(
        onDragStart = {
            total = 0f
            dismissed = false
        },
        onVerticalDrag = { _, dy ->
            total += dy
            if (!dismissed && total < -slopPx) {
                // Set before the callback so further upward events in this drag skip it.
                dismissed = true
                onDismiss()
            }
        },
    )
}
