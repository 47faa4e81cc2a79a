/*
 * Renders one conversation timeline item, choosing by role between a right-aligned user bubble, a
 * handoff divider and an agent turn. The agent turn shows a header with avatar, name and optional
 * model, then its ordered segments: markdown text, thinking views and columns of tool-step rows.
 * After the segments come the changed-file chips and the task rows. Each tool-step row keeps its
 * own collapsed or expanded state and reveals the step's detail, questions, raw input and edits
 * when tapped. Streaming state decides which thinking segment shows as loading and when a
 * placeholder shimmer appears.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.ComposerSegment
import dev.qualatia.companion.FileChangeItem
import dev.qualatia.companion.TimelineItem
import dev.qualatia.companion.TimelineSegment
import dev.qualatia.companion.ToolStep
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono
import dev.qualatia.companion.parseComposerSegments

/**
 * One timeline item: the user's message as a bubble, a handoff as a labelled divider, or the
 * agent's turn with its text, thinking and tool steps in the order they came, then the files it
 * changed (a tap opens the diff) and its tasks.
 */
@Composable
fun MessageRow(
    item: TimelineItem,
    agentId: String,
    agent: CatalogAgent?,
    onFileClick: (FileChangeItem) -> Unit,
) {
    when (item.role) {
        TimelineItem.Role.Divider -> HandoffDivider(item.text)
        TimelineItem.Role.User -> UserBubble(item.text)
        TimelineItem.Role.Assistant -> AssistantTurn(item, agentId, agent, onFileClick)
    }
}

@Composable
private fun UserBubble(text: String) {
    val colors = QualatiaTheme.colors
    // Command, file and agent tokens show as their labels rather than their markup.
    val shown = remember(text) {
        parseComposerSegments(text).joinToString("") {
            when (it) {
                is ComposerSegment.Text -> it.value
                is ComposerSegment.Token -> it.token.label
            }
        }
    }
    // The full-width box with CenterEnd pushes the bubble to the right edge. The bubble itself is
    // capped at 300dp wide.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // Lets the user select and copy the bubble's text.
        SelectionContainer {
            Text(
                shown,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.card)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = colors.textPrimary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
        }
    }
}

@Composable
private fun AssistantTurn(item: TimelineItem, agentId: String, agent: CatalogAgent?, onFileClick: (FileChangeItem) -> Unit) {
    val colors = QualatiaTheme.colors
    // Items built without segments fall back to thinking, tools, then text.
    val segments = item.segments.ifEmpty {
        listOfNotNull(
            item.thinking?.let { TimelineSegment.Thinking("${item.id}:thinking", it, item.thinkingDurationMs) },
            item.tools.takeIf { it.isNotEmpty() }?.let { TimelineSegment.Tools("${item.id}:tools", it) },
            item.text.takeIf { it.isNotBlank() }?.let { TimelineSegment.Text("${item.id}:text", it) },
        )
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no catalog agent, the avatar gets a null icon and an empty display name.
            AgentAvatar(agentId = agentId, size = 20.dp, iconSvg = agent?.iconSvg, displayName = agent?.displayName.orEmpty())
            Text(agentDisplayName(agentId, agent?.displayName.orEmpty()), color = colors.textSecondary, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
            // The model name is shown only when it is present and not blank.
            item.modelName?.takeIf { it.isNotBlank() }?.let { Text(it, color = colors.textTertiary, fontSize = 11.5.sp) }
        }
        // Only the last segment of a streaming item counts as loading. For segments [Thinking,
        // Tools], the thinking segment is at index 0 and lastIndex is 1, so it is not loading once
        // tools have started.
        segments.forEachIndexed { index, segment ->
            when (segment) {
                is TimelineSegment.Text -> MarkdownText(segment.text)
                is TimelineSegment.Thinking -> ThinkingView(
                    text = segment.text,
                    durationMs = segment.durationMs,
                    loading = item.streaming && index == segments.lastIndex,
                )
                is TimelineSegment.Tools -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each step gets its own ToolStepRow with its own expand state.
                    segment.steps.forEach { ToolStepRow(it) }
                }
            }
        }
        // Changed files wrap as chips across lines, and tapping one calls onFileClick with that
        // change.
        if (item.changes.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ToolChipsRowContent(item.changes, colors, onFileClick)
            }
        }
        if (item.tasks.isNotEmpty()) TaskRowsView(item.tasks)
        // The placeholder shows only while streaming and before any segment exists. When the first
        // segment arrives, it disappears.
        if (item.streaming && segments.isEmpty()) ShimmerText("思考中")
    }
}

/** One tool call: status, label and preview; a tap shows its details, input and edits. */
@Composable
private fun ToolStepRow(step: ToolStep) {
    val colors = QualatiaTheme.colors
    // Starts collapsed. Keyed on step.id, so the state resets if this row is given a different
    // step.
    var expanded by remember(step.id) { mutableStateOf(false) }
    // The status check ignores case, so "FAILED" or "Error" count as failed. Any other status
    // falls through to the isFinished check.
    val failed = step.status.lowercase() in setOf("failed", "error")
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(colors.card)
            .clickable { expanded = !expanded }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            // Failure is tested before isFinished, so a failed step shows the error icon even if
            // it is also finished. An unfinished step that has not failed shows a spinner.
            when {
                failed -> Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(14.dp), colors.danger)
                step.isFinished -> Icon(Icons.Rounded.CheckCircle, null, Modifier.size(14.dp), colors.pass)
                else -> CircularProgressIndicator(Modifier.size(12.dp), color = colors.textSecondary, strokeWidth = 1.5.dp)
            }
            // Falls back to the step name when the label is blank, kept to one ellipsized line.
            Text(step.label.ifBlank { step.name }, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (step.preview.isNotBlank()) {
                Text(step.preview, color = colors.textTertiary, fontSize = 12.sp, fontFamily = plexMono, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Expanded content follows this order: detail lines, question titles, raw input as a JSON
        // block if not blank, then each edit's new text titled by its path. Code blocks are capped
        // at 240dp high.
        if (expanded) {
            step.detail.forEach { Text(it, color = colors.textSecondary, fontSize = 12.sp, fontFamily = plexMono) }
            step.questions.forEach { Text(it.title, color = colors.textSecondary, fontSize = 12.5.sp) }
            step.rawInput?.takeIf { it.isNotBlank() }?.let { CodeBlockView(code = it, languageHint = "json", maxHeight = 240.dp) }
            step.edits.forEach { edit -> CodeBlockView(code = edit.newText, title = edit.path, maxHeight = 240.dp) }
        }
    }
}
