/*
 * Renders plan progress as Compose UI. TaskDock is a tappable capsule that summarises how many
 * tasks are done and which one is current, and when toggled it reveals a scrollable TaskRowsView
 * above itself. TaskRowsView draws one TaskItemRow per task and holds a single selected id, so at
 * most one row is expanded at a time. Each row header picks its indicator from the task status:
 * DoneBadge for completed, a spinning SpinnerRing for running and a still SpinnerRing for pending.
 * An expanded row adds detail lines for status and an optional priority. All state is remembered
 * locally inside these composables.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.PlanTask
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono

/** Circular ring with a centred label; the arc spins while [spinning] is true. */
@Composable
fun SpinnerRing(label: String, spinning: Boolean, modifier: Modifier = Modifier) {
    val c = QualatiaTheme.colors
    // The transition runs whether or not spinning is true, cycling the angle linearly from 0 to
    // 360 every 1000 ms and restarting. The flag only decides whether the arc is drawn.
    val transition = rememberInfiniteTransition(label = "spinnerRing")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(1000, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "spinnerRingAngle",
    )
    // The caller's modifier is applied first, then the ring is fixed at 24dp, clipped to a circle
    // and given a faint filled background.
    Box(modifier = modifier.size(24.dp).clip(CircleShape).background(c.textPrimary.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
        // The 1dp inset keeps the stroke inside the clipped circle. A 1.8dp stroke is centred on
        // the radius, so about 0.9dp of it would otherwise fall outside the canvas edge.
        Canvas(modifier = Modifier.fillMaxSize().padding(1.dp)) {
            val stroke = 1.8.dp.toPx()
            // The faint full circle is the track. The brighter arc drawn below uses the same
            // stroke width, so it sits exactly on that track.
            drawCircle(color = c.textPrimary.copy(alpha = 0.10f), style = Stroke(width = stroke))
            if (spinning) {
                // drawArc measures 0° at three o'clock, so subtracting 90 starts the arc at twelve
                // o'clock when angle is 0. At angle 90 the start is 0°, which is three o'clock.
                // The sweep is fixed, so the arc and its gap rotate together.
                drawArc(color = c.textPrimary.copy(alpha = 0.65f), startAngle = angle - 90f, sweepAngle = 223.2f, useCenter = false, style = Stroke(width = stroke, cap = StrokeCap.Round))
            }
        }
        Text(
            text = label,
            style = TextStyle(color = c.textSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = plexMono),
        )
    }
}

/** Filled circular badge with a check mark. */
@Composable
fun DoneBadge(size: Dp = 24.dp, modifier: Modifier = Modifier) {
    val c = QualatiaTheme.colors
    Box(modifier = modifier.size(size).clip(CircleShape).background(c.pass), contentAlignment = Alignment.Center) {
        // The check icon is half the badge size: 12dp in the default 24dp badge and 11dp in the
        // dock's 22dp badge.
        Icon(imageVector = Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(size * 0.5f), tint = Color.White)
    }
}

/** List of plan tasks; tapping a row expands its details. */
@Composable
fun TaskRowsView(tasks: List<PlanTask>, modifier: Modifier = Modifier) {
    // Holds at most one task id, or null when no row is open. It is remembered without a key, so
    // it survives changes to the task list. If that id is no longer in the list, no row is
    // expanded.
    var selectedId by remember { mutableStateOf<Int?>(null) }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        for (task in tasks) {
            val selected = selectedId == task.id
            // Tapping the open row sets the selection to null and closes it. Tapping any other row
            // selects that row, which closes the previous one. selected is captured for this
            // composition.
            TaskItemRow(task = task, total = tasks.size, expanded = selected, onClick = { selectedId = if (selected) null else task.id })
        }
    }
}

@Composable
private fun TaskItemRow(task: PlanTask, total: Int, expanded: Boolean, onClick: () -> Unit) {
    val c = QualatiaTheme.colors
    // Collapsed, the 22dp radius is half the 44dp header height, so the row reads as a pill.
    // Expanded, it switches to a smaller 14dp radius for the taller card.
    val shape = RoundedCornerShape(if (expanded) 14.dp else 22.dp)
    // The spring animates the down-chevron to 180°, so it points up while the row is open.
    val chevronRotation by animateFloatAsState(targetValue = if (expanded) 180f else 0f, animationSpec = spring(dampingRatio = 0.85f), label = "taskRowChevron")
    Column(
        modifier = Modifier.fillMaxWidth().clip(shape).background(c.card).border(0.5.dp, c.textPrimary.copy(alpha = 0.06f), shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row.
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).clickable(onClick = onClick).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The status chooses the leading indicator. Running and pending rows both show the
            // task number, and only running spins.
            when (task.status) {
                PlanTask.Status.Completed -> DoneBadge(size = 24.dp)
                // Ids are displayed one-based, so id 0 shows as 1.
                PlanTask.Status.Running -> SpinnerRing(label = "${task.id + 1}", spinning = true)
                PlanTask.Status.Pending -> SpinnerRing(label = "${task.id + 1}", spinning = false)
            }
            Text(text = task.label, modifier = Modifier.weight(1f), color = c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The position counter is built from the id rather than the list index. For example,
            // id 2 in a list of 5 tasks shows 3/5.
            Text(text = "${task.id + 1}/$total", style = TextStyle(color = c.textSecondary, fontSize = 12.5.sp, fontFamily = plexMono))
            if (task.status == PlanTask.Status.Completed) {
                // Only completed rows get this tinted pill, coloured to match DoneBadge.
                Text(text = "已完成", modifier = Modifier.clip(CircleShape).background(c.pass.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp), color = c.pass, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
            Icon(imageVector = Icons.Rounded.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(16.dp).rotate(chevronRotation), tint = c.textSecondary)
        }
        // Expanded details.
        if (expanded) {
            // IntrinsicSize.Min gives the row the height of its tallest child. This lets the
            // divider's fillMaxHeight span exactly the detail lines instead of expanding without
            // limit.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(start = 24.dp, top = 2.dp, end = 14.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A 1dp vertical rule drawn at the row's left inset marks the details as belonging
                // to the header above.
                Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(c.textPrimary.copy(alpha = 0.14f)))
                Column(modifier = Modifier.padding(start = 12.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    TaskDetailLine(label = "状态", value = statusName(task.status))
                    // The priority line appears only when priority is non-null and not blank.
                    // Otherwise the details show only the status.
                    task.priority?.takeIf { it.isNotBlank() }?.let { TaskDetailLine(label = "优先级", value = priorityName(it)) }
                }
            }
        }
    }
}

@Composable
private fun TaskDetailLine(label: String, value: String) {
    val c = QualatiaTheme.colors
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, color = c.textSecondary, fontSize = 12.sp)
        // The weighted spacer takes the leftover width, so the label stays left and the value is
        // pushed to the right edge.
        Spacer(Modifier.weight(1f))
        Text(text = value, style = TextStyle(color = c.textPrimary, fontSize = 12.sp, fontFamily = plexMono))
    }
}

/**
 * The when expression must cover every status. Any new status needs a branch here as well as in
 * the header's when.
 */
private fun statusName(s: PlanTask.Status): String = when (s) {
    PlanTask.Status.Completed -> "已完成"
    PlanTask.Status.Running -> "进行中"
    PlanTask.Status.Pending -> "待开始"
}

/**
 * Lowercasing makes the match case-insensitive, so "HIGH" maps the same as "high". Any unknown
 * value is shown as given, with its original casing.
 */
private fun priorityName(raw: String): String = when (raw.lowercase()) {
    "high" -> "高"; "medium" -> "中"; "low" -> "低"; else -> raw
}

// ── TaskDock — collapsible capsule summarising plan progress ──────────
@Composable
fun TaskDock(tasks: List<PlanTask>, loading: Boolean = false, modifier: Modifier = Modifier) {
    // Returning before any remember call means an empty list composes nothing. When tasks
    // reappear, the dock starts fresh and collapsed.
    if (tasks.isEmpty()) return
    val c = QualatiaTheme.colors
    var expandedState by remember { mutableStateOf(false) }
    // These three values are recomputed only when the tasks argument changes.
    val doneCount = remember(tasks) { tasks.count { it.status == PlanTask.Status.Completed } }
    val hasRunning = remember(tasks) { tasks.any { it.status == PlanTask.Status.Running } }
    // The current task is the first running task, else the first pending one, else the last task.
    // Statuses [Completed, Pending, Running] give the running task. An all-completed list gives
    // the last task.
    val currentTask = remember(tasks) { tasks.firstOrNull { it.status == PlanTask.Status.Running } ?: tasks.firstOrNull { it.status == PlanTask.Status.Pending } ?: tasks.lastOrNull() }
    // The loader shows either for an external loading flag or because some task is running.
    val showLoader = loading || hasRunning
    val allDone = tasks.isNotEmpty() && doneCount == tasks.size
    val chevronRotation by animateFloatAsState(targetValue = if (expandedState) 180f else 0f, animationSpec = spring(dampingRatio = 0.85f), label = "taskDockChevron")

    // The panel is placed before the header, so it opens above the capsule.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Expanded panel — task rows scroll.
        AnimatedVisibility(
            visible = expandedState,
            enter = expandVertically(animationSpec = spring(dampingRatio = 0.85f)) + fadeIn(),
            exit = shrinkVertically(animationSpec = spring(dampingRatio = 0.85f)) + fadeOut(),
        ) {
            // The panel is capped at 260dp and scrolls once its rows are taller than that. The
            // nested TaskRowsView keeps its own selection, separate from expandedState.
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TaskRowsView(tasks = tasks)
            }
        }
        // Capsule header — tap to toggle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(CircleShape)
                .background(c.card)
                .border(0.5.dp, c.textPrimary.copy(alpha = 0.06f), CircleShape)
                .clickable { expandedState = !expandedState }
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Branch order matters: when every task is completed, the done badge wins even if
            // loading is true.
            when {
                allDone -> DoneBadge(size = 22.dp)
                showLoader -> PixelLoader()
                else -> Icon(imageVector = Icons.AutoMirrored.Rounded.FormatListBulleted, contentDescription = null, modifier = Modifier.size(15.dp), tint = c.textSecondary)
            }
            // Shows a completed-out-of-total count, for example 2/5.
            Text(
                text = "任务 $doneCount/${tasks.size}",
                style = TextStyle(color = c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = plexMono),
            )
            // Shows the all-done text once every task is completed, otherwise the current task's
            // label. orEmpty turns a missing task into an empty string.
            Text(
                text = if (allDone) "已全部完成" else currentTask?.label.orEmpty(),
                modifier = Modifier.weight(1f),
                color = c.textSecondary,
                fontSize = 12.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The chevron points up toward where the panel appears and rotates 180° to point down
            // while the panel is open.
            Icon(imageVector = Icons.Rounded.KeyboardArrowUp, contentDescription = null, modifier = Modifier.size(16.dp).rotate(chevronRotation), tint = c.textSecondary)
        }
    }
}
