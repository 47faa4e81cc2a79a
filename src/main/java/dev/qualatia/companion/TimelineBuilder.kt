/*
 * Turns session rows into an ordered list of timeline items. User rows and handoff dividers stand
 * on their own. Reasoning, assistant text, tool and failure rows that fall between them accumulate
 * into one assistant item, held in `current` by the local `ensureAssistant`/`flush` pair. `flush`
 * closes that item whenever a user or handoff row arrives and once more after the loop.
 * Afterwards, session file changes are attached to the last assistant item with missing hunks
 * borrowed from its tool edits, and a trailing assistant item is flagged as streaming while a turn
 * is in flight.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue

/**
 * Builds [TimelineItem]s for the conversation: consecutive assistant text
 * releases coalesce into one item, reasoning into thinking segments, and tool
 * calls into tool steps with an inline segment order.
 */
object TimelineBuilder {

    /**
     * Rows are read in order. Rows with a `pendingKind` and rows of any kind not matched below add
     * nothing.
     */
    fun buildItems(session: TimelineSession): List<TimelineItem> {
        val out = mutableListOf<TimelineItem>()
        var current: TimelineItem? = null

        // Emits `current` only if it has something to show, then resets it so the next
        // assistant-side row starts a fresh item.
        fun flush() {
            var item = current ?: return
            // Changes are derived from tool edits only when the item has none yet.
            if (item.changes.isEmpty()) {
                val rebuilt = rebuildChangesFromTools(item.tools)
                if (rebuilt.isNotEmpty()) item = item.copy(changes = rebuilt)
            }
            if (item.segments.isNotEmpty() || item.text.isNotBlank() || item.thinking != null
                || item.tools.isNotEmpty() || item.changes.isNotEmpty()
            ) {
                out += item
            }
            current = null
        }

        // Reuses the open item whatever its turnId, so rows from different turns merge until a
        // user or handoff row flushes. `streaming` is OR-ed and the model name only changes to a
        // non-null value. Ids look like "assistant:t1:3" for turnId "t1" with three items already
        // emitted, or "assistant:3:3" when turnId is null or blank.
        fun ensureAssistant(turnId: String?, live: Boolean, modelName: String?): TimelineItem {
            current?.let { existing ->
                val merged = existing.copy(
                    streaming = existing.streaming || live,
                    modelName = modelName ?: existing.modelName,
                )
                current = merged
                return merged
            }
            val item = TimelineItem(
                id = "assistant:${turnId.orEmpty().ifBlank { out.size.toString() }}:${out.size}",
                role = TimelineItem.Role.Assistant,
                streaming = live,
                modelName = modelName,
            )
            current = item
            return item
        }

        for (row in session.rows) {
            if (row.pendingKind != null) continue
            when (row.kind) {
                "user" -> {
                    flush()
                    if (row.body.isNotBlank()) {
                        out += TimelineItem(id = row.id, role = TimelineItem.Role.User, text = row.body)
                    }
                }
                "agent_handoff" -> {
                    flush()
                    out += TimelineItem(id = row.id, role = TimelineItem.Role.Divider, text = row.body)
                }
                "reasoning" -> {
                    // Blank reasoning is skipped without flushing, so the open item stays open.
                    if (row.body.isBlank()) continue
                    val item = ensureAssistant(row.turnId, row.tone == TimelineTone.Live, row.modelName)
                    val segs = item.segments.toMutableList()
                    val last = segs.lastOrNull()
                    // Consecutive reasoning rows share one Thinking segment that keeps the first
                    // row's id, joins bodies with a blank line and takes the latest non-null
                    // duration.
                    if (last is TimelineSegment.Thinking) {
                        segs[segs.lastIndex] = TimelineSegment.Thinking(
                            last.id,
                            last.text + "\n\n" + row.body,
                            row.thinkingDurationMs ?: last.durationMs,
                        )
                    } else {
                        segs += TimelineSegment.Thinking(row.id, row.body, row.thinkingDurationMs)
                    }
                    current = item.copy(
                        thinking = if (item.thinking.isNullOrBlank()) row.body
                        else item.thinking + "\n\n" + row.body,
                        thinkingDurationMs = row.thinkingDurationMs ?: item.thinkingDurationMs,
                        segments = segs,
                        streaming = false,
                    )
                }
                "assistant" -> {
                    if (row.body.isBlank()) continue
                    val item = ensureAssistant(row.turnId, row.tone == TimelineTone.Live, row.modelName)
                    val segs = item.segments.toMutableList()
                    val last = segs.lastOrNull()
                    if (last is TimelineSegment.Text) {
                        // The segment avoids doubling newlines: "a\n" + "b" gives "a\nb", while
                        // "a" + "b" gives "a\n\nb". The flat `text` field below always joins with
                        // a blank line.
                        val sep = if (last.text.endsWith("\n") || row.body.startsWith("\n")) "" else "\n\n"
                        segs[segs.lastIndex] = TimelineSegment.Text(last.id, last.text + sep + row.body)
                    } else {
                        segs += TimelineSegment.Text(row.id, row.body)
                    }
                    current = item.copy(
                        text = if (item.text.isBlank()) row.body else item.text + "\n\n" + row.body,
                        segments = segs,
                        streaming = false,
                    )
                }
                "tool" -> {
                    val item = ensureAssistant(row.turnId, row.tone == TimelineTone.Live, row.modelName)
                    // Non-blank input is parsed as JSON. If parsing or ToolInput.parse throws, the
                    // raw string is passed on as a JSON text value instead.
                    val parsed = runCatching {
                        if (row.toolInput.isNotBlank()) ToolInput.parse(JsonValue.parse(row.toolInput))
                        else ToolInput.parse(null)
                    }.getOrElse { ToolInput.parse(JsonValue.Text(row.toolInput)) }
                    // Name falls back from toolName to title to "Tool", with blank strings treated
                    // like null.
                    val name = row.toolName?.ifBlank { null } ?: row.title.ifBlank { null } ?: "Tool"
                    val detail = parsed.detail.toMutableList()
                    // Detail is capped at four entries. With one parsed entry, up to three trimmed
                    // non-empty body lines are added. With four or more, the body is ignored and
                    // nothing is truncated.
                    if (row.body.isNotBlank() && detail.size < 4) {
                        detail += row.body.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.take(4 - detail.size)
                    }
                    val step = ToolStep(
                        id = row.id,
                        name = name,
                        label = ToolInput.label(name, parsed.target),
                        kind = row.toolKind?.ifBlank { null } ?: name,
                        status = row.toolStatus?.ifBlank { null } ?: when (row.tone) {
                            TimelineTone.Live -> "running"
                            TimelineTone.Stop -> "failed"
                            else -> "completed"
                        },
                        preview = parsed.target,
                        detail = detail,
                        rawInput = parsed.raw ?: row.toolInput.ifBlank { null },
                        edits = parsed.edits,
                        questions = parsed.questions,
                    )
                    val tools = item.tools.toMutableList()
                    // A later row with the same id replaces the step in place, so a running step
                    // can become completed without duplicating.
                    val existingIndex = tools.indexOfFirst { it.id == step.id }
                    if (existingIndex >= 0) tools[existingIndex] = step else tools += step

                    val segs = item.segments.toMutableList()
                    val last = segs.lastOrNull()
                    // Steps only join a Tools segment that is the last segment. Once text or
                    // thinking intervenes, a new Tools segment is started.
                    if (last is TimelineSegment.Tools) {
                        val steps = last.steps.toMutableList()
                        val stepIndex = steps.indexOfFirst { it.id == step.id }
                        if (stepIndex >= 0) steps[stepIndex] = step else steps += step
                        segs[segs.lastIndex] = TimelineSegment.Tools(last.id, steps)
                    } else {
                        segs += TimelineSegment.Tools("tools:${step.id}", listOf(step))
                    }
                    current = item.copy(tools = tools, segments = segs, streaming = false)
                }
                "turn_failed", "agent_binding_load_failed", "agent_binding_recovery_failed" -> {
                    // Failure rows with a body become a new warning Text segment. These are never
                    // merged into a preceding Text segment.
                    if (row.body.isNotBlank()) {
                        val item = ensureAssistant(row.turnId, live = false, row.modelName)
                        val text = "⚠️ ${row.body}"
                        current = item.copy(
                            segments = item.segments + TimelineSegment.Text(row.id, text),
                            text = if (item.text.isBlank()) text else item.text + "\n\n" + text,
                            streaming = false,
                        )
                    }
                }
            }
        }
        // Closes the final open item, which would otherwise be lost.
        flush()

        // Session file changes go on the last assistant item; missing hunks are filled from its tool edits.
        if (session.fileChanges.isNotEmpty() && out.isNotEmpty()) {
            // Targets the last assistant item even if a user or divider item follows it.
            val lastIndex = out.indexOfLast { it.role == TimelineItem.Role.Assistant }
            if (lastIndex >= 0) {
                val item = out[lastIndex]
                val rebuilt = rebuildChangesFromTools(item.tools)
                val byPath = rebuilt.associateBy { it.path }
                val merged = session.fileChanges.map { change ->
                    if (!change.hunks.isNullOrBlank()) return@map change
                    // Tries an exact path match first, then a suffix match in either direction. A
                    // change "src/a.kt" named "a.kt" matches a rebuilt "/repo/src/a.kt".
                    val match = byPath[change.path]
                        ?: byPath.entries.firstOrNull { (path, _) ->
                            path.endsWith("/${change.name}") || change.path.endsWith("/$path")
                        }?.value
                    if (match != null && !match.hunks.isNullOrBlank()) change.copy(hunks = match.hunks) else change
                }
                // The session's list replaces the item's changes outright, so paths known only
                // from tool edits are dropped.
                out[lastIndex] = item.copy(changes = merged)
            }
        }

        // Applies only when the very last item is an assistant item.
        if (session.inFlightTurnId != null && out.isNotEmpty() && out.last().role == TimelineItem.Role.Assistant) {
            out[out.lastIndex] = out.last().copy(streaming = true)
        }
        return out
    }

    /**
     * Counts lines without diffing: every old line is a deletion and every new line an addition.
     * Old "a\nb" to new "a\nc" gives 2 and 2, with hunk "@@ -1,2 +1,2 @@" followed by -a, -b, +a,
     * +c. Empty text counts as zero lines, not one.
     */
    fun rebuildChangesFromTools(tools: List<ToolStep>): List<FileChangeItem> {
        // Paths keep the order in which each first appears across all tools.
        val order = ArrayList<String>()
        val stats = linkedMapOf<String, Pair<Int, Int>>()
        val hunks = linkedMapOf<String, MutableList<String>>()
        for (tool in tools) {
            for (edit in tool.edits) {
                val oldLines = if (edit.oldText.isEmpty()) emptyList() else edit.oldText.split("\n")
                val newLines = if (edit.newText.isEmpty()) emptyList() else edit.newText.split("\n")
                val additions = newLines.size
                val deletions = oldLines.size
                val prev = stats[edit.path]
                if (prev != null) {
                    // Repeated edits to one path add up their counts and append another hunk.
                    stats[edit.path] = prev.first + additions to prev.second + deletions
                } else {
                    order += edit.path
                    stats[edit.path] = additions to deletions
                }
                val hunk = buildString {
                    append("@@ -1,$deletions +1,$additions @@")
                    for (line in oldLines) append("\n-").append(line)
                    for (line in newLines) append("\n+").append(line)
                }
                hunks.getOrPut(edit.path) { mutableListOf() }.add(hunk)
            }
        }
        // A path's hunks are joined with newlines into one string.
        return order.mapNotNull { path ->
            val (add, del) = stats[path] ?: return@mapNotNull null
            FileChangeItem(path, add, del, hunks[path]?.joinToString("\n"))
        }
    }
}
