/*
 * Draws a running task's floating overlay and fades between the collapsed pill and the expanded
 * card. One MutableState<Boolean> is handed to both drag detectors and to DynamicIslandContent, so
 * any of them can flip expansion and this composable follows. A ticker refreshes the clock once a
 * second while the task runs.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.monitor.TaskLiveActivityState
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * The floating "dynamic island" of a running task: a pill that expands into the detail card
 * (DynamicIslandContent). Dragging the pill down expands it and up dismisses it; dragging the card
 * up collapses it. The timer counts from the task's start while it runs.
 */
@Composable
fun DynamicIslandOverlay(
    state: TaskLiveActivityState,
    onOpenConversation: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without keys, so expansion survives new task states for as long as the overlay
    // stays composed.
    val expandedState = remember { mutableStateOf(false) }
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts when isRunning or startedAtMs changes. Once the task stops, the loop exits and
    // nowMs keeps its last value, so the timer freezes.
    LaunchedEffect(state.isRunning, state.startedAtMs) {
        while (state.isRunning) {
            nowMs = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Example: 125,400 ms since start gives 125 s, shown as "02:05". A start time in the future
    // clamps to 0. Minutes are not capped, so 3,700 s shows "61:40".
    val elapsedSeconds = ((nowMs - state.startedAtMs) / 1000).coerceAtLeast(0)
    val timerText = String.format(Locale.US, "%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60)
    val tint = phaseColor(state.phase)
    val expanded = expandedState.value
    AnimatedContent(
        targetState = expanded,
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .pointerInput(expanded) {
                if (expanded) {
                    detectDynamicIslandCollapseDrag(expandedState)
                } else {
                    detectDynamicIslandDrag(onDismiss, expandedState)
                }
            },
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "dynamicIsland",
    ) { isExpanded ->
        DynamicIslandContent(
            isExpanded = isExpanded,
            state = state,
            tint = tint,
            timerText = timerText,
            expandedState = expandedState,
            onDismiss = onDismiss,
            onOpenConversation = onOpenConversation,
        )
    }
}
