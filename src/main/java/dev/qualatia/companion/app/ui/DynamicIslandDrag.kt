/*
 * Turns one vertical drag into island actions: summed movement past 18 pixels upward calls
 * onDismiss, and past 18 pixels downward expands the island; both counters reset when each drag
 * starts.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDynamicIslandDrag(
    onDismiss: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    var total = 0f
    var dismissed = false
    detectVerticalDragGestures(
        onDragStart = {
            total = 0f
            dismissed = false
        },
        onVerticalDrag = { _, dy ->
            total += dy
            // Accumulated drag up dismisses; accumulated drag down expands
            if (total < -18f) {
                if (!dismissed) {
                    // The flag makes onDismiss fire only once per gesture, however far the drag
                    // continues.
                    dismissed = true
                    onDismiss()
                }
            } else if (total > 18f) {
                expanded.value = true
            }
        },
    )
}
