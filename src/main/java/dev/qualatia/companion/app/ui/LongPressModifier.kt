package dev.qualatia.companion.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow

/**
 * Tap and long-press handling for a row. The long press reports where it happened in window
 * coordinates, which is where ActionMenu opens.
 */
fun longPressModifier(onClick: () -> Unit, onLongPress: (Offset) -> Unit): Modifier = Modifier.composed {
    var origin by remember { mutableStateOf(Offset.Zero) }
    Modifier
        .onGloballyPositioned { origin = it.positionInWindow() }
        .pointerInput(onClick, onLongPress) {
            detectTapGestures(onTap = { onClick() }, onLongPress = { onLongPress(origin + it) })
        }
}
