/*
 * Renders a task's live-activity island in one of two forms: a one-line pill or a multi-row card,
 * both built from the same TaskLiveActivityState. Neither form keeps its own expansion flag; both
 * write to the caller's expandedState, which is how a tap on the pill asks to expand and the
 * card's long press or collapse control asks to shrink. Leaving the island goes out through the
 * onDismiss and onOpenConversation callbacks. Progress, phase and timer values are only displayed
 * here, never modified.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.app.monitor.TaskLiveActivityState
import dev.qualatia.companion.app.monitor.QualaTiaActivityPhase
import dev.qualatia.companion.app.ui.theme.plexMono

// Content of the Dynamic Island's AnimatedContent: a compact pill when collapsed,
// a detail card when expanded.
@Composable
internal fun AnimatedContentScope.DynamicIslandContent(
    isExpanded: Boolean,
    state: TaskLiveActivityState,
    tint: Color,
    timerText: String,
    expandedState: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onOpenConversation: (String) -> Unit,
) {
    // The choice rests only on isExpanded; expandedState is passed down so each form can request
    // the opposite form, not read to pick one.
    if (!isExpanded) {
        CollapsedIslandContent(
            state = state,
            tint = tint,
            expandedState = expandedState,
            onDismiss = onDismiss,
        )
    } else {
        ExpandedIslandContent(
            state = state,
            tint = tint,
            timerText = timerText,
            expandedState = expandedState,
            onOpenConversation = onOpenConversation,
        )
    }
}

/**
 * Pill form: logo, short phase label, truncated conversation title and a small animated progress
 * ring, in a single row.
 */
@Composable
private fun CollapsedIslandContent(
    state: TaskLiveActivityState,
    tint: Color,
    expandedState: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // Delegating through the caller's MutableState means assignments below change the shared
    // object rather than a local copy.
    var expanded by expandedState

    // Modifier order matters: shadow comes before clip so the shadow falls outside the clipped
    // circle, clip comes before background so the fill takes the pill shape, and padding comes
    // last so the whole padded area responds to touch.
    Row(
        modifier = Modifier
            .shadow(
                elevation = 14.dp,
                shape = CircleShape,
                ambientColor = Color.Black.copy(alpha = 0.32f),
                spotColor = Color.Black.copy(alpha = 0.42f),
            )
            .clip(CircleShape)
            .background(Color(0xF2101115))
            .border(0.75.dp, tint.copy(alpha = 0.35f), CircleShape)
            .pointerInput(state.conversationId) {
                // The gesture detector is keyed on conversationId, so it restarts when a different
                // conversation is shown; a tap expands the island and a long press hands off to
                // onDismiss.
                detectTapGestures(
                    onTap = { expanded = true },
                    onLongPress = { onDismiss() },
                )
            }
            .clickable { expanded = true }
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The logo and ring are both sized at 22dp so the pill keeps an even height.
        QualaTiaIslandLogo(state.phase, 22.dp)

        Text(
            text = state.phase.shortLabel,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // Capping the title at 128dp with an ellipsis keeps a long conversation title from
        // stretching the pill.
        Text(
            text = state.conversationTitle,
            modifier = Modifier.widthIn(max = 128.dp),
            color = Color.White.copy(alpha = 0.68f),
            fontSize = 11.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        QualaTiaCircularProgressRing(
            progress = state.progress,
            phase = state.phase,
            sizeDp = 22.dp,
            strokeWidthDp = 2.4.dp,
            animated = true,
        )
    }
}

/**
 * Card form: a header with the project, phase badge and title, a stage line with a timer or
 * status, a progress bar, and a footer with step counts and two action buttons.
 */
@Composable
private fun ExpandedIslandContent(
    state: TaskLiveActivityState,
    tint: Color,
    timerText: String,
    expandedState: MutableState<Boolean>,
    onOpenConversation: (String) -> Unit,
) {
    // As in the pill, writes here go to the shared state; this form only ever sets it to false.
    var expanded by expandedState
    val islandShape = RoundedCornerShape(26.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 20.dp,
                shape = islandShape,
                ambientColor = Color.Black.copy(alpha = 0.38f),
                spotColor = Color.Black.copy(alpha = 0.48f),
            )
            .clip(islandShape)
            .background(Color(0xF5101115))
            .border(0.8.dp, tint.copy(alpha = 0.36f), islandShape)
            .pointerInput(state.conversationId) {
                // In the card, a long press collapses instead of dismissing, while a plain tap on
                // the card body opens the conversation and leaves the expansion flag unchanged.
                detectTapGestures(
                    onLongPress = { expanded = false },
                )
            }
            .clickable { onOpenConversation(state.conversationId) }
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Top row: logo + title + progress ring ─────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 34dp logo and the 36dp ring sit at either end of the header row.
            QualaTiaIslandLogo(state.phase, 34.dp)

            // weight(1f) gives this text column all the width left between the logo and the ring,
            // so the ring stays pinned to the right.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = state.projectName,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // The badge sits beside the project name; the name has no ellipsis, so a long
                    // name can crowd the badge.
                    PhaseBadgePill(state.phase, state.stageTitle)
                }
                Text(
                    text = state.conversationTitle,
                    color = Color.White.copy(alpha = 0.62f),
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The larger ring and thicker stroke match the card's bigger header.
            QualaTiaCircularProgressRing(
                progress = state.progress,
                phase = state.phase,
                sizeDp = 36.dp,
                strokeWidthDp = 3.2.dp,
                animated = true,
            )
        }

        // ── Middle row: phase icon + stage subtitle + timer ───────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon is drawn in the phase tint, tying it to the card's border and progress bar.
            PhaseIcon(
                phase = state.phase,
                color = tint,
                sizeDp = 13.dp,
            )
            Text(
                text = state.stageSubtitle,
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Three cases: while running, the caller's timerText appears in dim white; if not
            // running and the phase is Failed, a fixed status label appears instead; any other
            // non-running state shows "100%". Both non-running labels use the tint colour.
            Text(
                text = if (state.isRunning) {
                    timerText
                } else if (state.phase == QualaTiaActivityPhase.Failed) {
                    "需处理"
                } else {
                    "100%"
                },
                color = if (state.isRunning) Color.White.copy(alpha = 0.68f) else tint,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = plexMono,
            )
        }

        // ── Bottom: progress bar + step info ──────────────────────────
        TaskSmoothProgressBar(state.progress, tint)

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Plan counts take priority: total=5, completed=2 gives the plan form with 2/5; with
            // total=0 and stepCount=3 it falls back to the step form with 3; with both zero a
            // fixed syncing message appears.
            Text(
                text = when {
                    state.total > 0 -> "计划 ${state.completed}/${state.total}"
                    state.stepCount > 0 -> "已推进 ${state.stepCount} 步"
                    else -> "实时同步中"
                },
                color = Color.White.copy(alpha = 0.56f),
                fontSize = 11.sp,
            )
            // This flexible spacer takes up the slack so both buttons sit at the row's right end.
            Spacer(modifier = Modifier.weight(1f))

            // Collapse button
            Text(
                text = "收起",
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { expanded = false }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium,
            )

            // Keeps a small fixed gap between the collapse and open buttons.
            Spacer(modifier = Modifier.width(4.dp))

            // Open conversation button
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(tint.copy(alpha = 0.22f))
                    .border(0.6.dp, tint.copy(alpha = 0.45f), CircleShape)
                    .clickable {
                        // The card collapses before navigating, so the island is in pill form if
                        // it is shown again; a tap elsewhere on the card opens the conversation
                        // without collapsing.
                        expanded = false
                        onOpenConversation(state.conversationId)
                    }
                    .padding(horizontal = 11.dp, vertical = 4.5.dp),
            ) {
                // The label uses the tint at full strength over a translucent tint fill, marking
                // this as the main action.
                Text(
                    text = "进入会话",
                    color = tint,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
