/*
 * Folds a conversation's remote data into a mutable TimelineSession. Live RemoteEvents enter
 * through apply. Server snapshots enter through applySnapshot and applyTimelineRows, and control
 * and detail payloads through applySessionControls and applyConversationDetail. apply ignores any
 * event whose sequence is not above session.lastSequence, then switches on the event kind to
 * upsert rows, append streamed text, resolve pending requests and update plans, usage, file
 * changes and queued inputs. applyTimelineRows rebuilds session.rows from deduplicated snapshot
 * rows when they yield anything, then re-adds pending local user rows and event-only rows chosen
 * by id prefix. Row ids such as end:, blocked:, local:, tx: and user: are the shared key that
 * upsert replaces by and that later steps clear or keep.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import dev.qualatia.remote.v1.RemoteEvent

/**
 * Holds no mutable state of its own; each method reads or changes only the TimelineSession it is
 * given, so the caller decides the order in which snapshots and events reach a session.
 */
object EventFold {
    // Kinds that never produce a fallback "note:" row.
    private val silentKinds = setOf(
        "available_commands_updated",
        "raw_diagnostic_recorded",
        "agent_connection_status_changed",
        "user_turn_started",
        "turn_completed",
        "conversation_created",
        "agent_binding_ready",
    )

    /**
     * Applies events in list order. Because apply skips any sequence not above lastSequence, an
     * unsorted list loses events: sequences 5 then 3 apply only 5.
     */
    fun applyAll(session: TimelineSession, events: List<RemoteEvent>) {
        for (event in events) apply(session, event)
    }

    /**
     * Chooses one source of rows: a non-empty events array wins, then rows wrapped in a "row"
     * field go to applyTimelineRows, and otherwise flat rows are upserted one by one.
     */
    fun applySnapshot(session: TimelineSession, payload: JsonValue) {
        // A payload that is neither an object nor JSON text of an object leaves the session
        // untouched.
        val object_ = unwrapObject(payload) ?: return
        // Blank values never overwrite an id or title already held by the session.
        object_.textAny("conversationId", "conversation_id").takeIf { it.isNotBlank() }?.let { session.conversationId = it }
        object_.textAny("title").takeIf { it.isNotBlank() }?.let { session.title = it }
        // Entries without a numeric sequence or a kind are dropped by parseRemoteEvent rather than
        // failing the snapshot.
        val events = object_.arrOrNull("events").orEmpty().mapNotNull(::parseRemoteEvent)
        // When events are present, any rows in the same payload are ignored.
        if (events.isNotEmpty()) {
            applyAll(session, events)
            return
        }
        val rawRows = object_.arrOrNull("rows").orEmpty()
        // A single wrapped element is enough to send the whole list, flat elements included,
        // through applyTimelineRows.
        if (rawRows.any { v -> v.asObject()?.value?.containsKey("row") == true }) {
            applyTimelineRows(session, rawRows); return
        }
        // Flat rows merge into the existing list through upsert, so rows not named in the snapshot
        // stay and same-id rows are replaced in place.
        for (element in rawRows) {
            val row = element.asObject() ?: continue
            val id = row.textAny("id", "rowId", "row_id")
            // Rows without any id spelling cannot be keyed and are skipped.
            if (id.isBlank()) continue
            // Kind falls back to "row" and tone is mapped through toneFrom, so an unknown status
            // becomes Quiet.
            upsert(
                session,
                TimelineRow(
                    id = id,
                    kind = row.textAny("kind", "type").ifBlank { "row" },
                    title = row.textAny("title"),
                    body = row.textAny("body", "text", "content"),
                    tone = toneFrom(row.textAny("tone", "status")),
                    thinking = row.textAny("thinking"),
                )
            )
        }
    }

    /** Folds timeline rows into the session. Rows are deduped by row id (highest
     *  revision wins) but keep the server's order. */
    fun applyTimelineRows(session: TimelineSession, rawRows: List<JsonValue>) {
        // An empty list returns before anything changes, including rows and the rate-limit banner.
        if (rawRows.isEmpty()) return
        // byKey holds the winning revision and object for each key, and keyOrder keeps the
        // position where each key first appeared.
        val byKey = linkedMapOf<String, Pair<Long, JsonValue.Object>>()
        val keyOrder = mutableListOf<String>()
        for (raw in rawRows) {
            val w = raw.asObject() ?: continue
            // Keys are looked up as row_id first, which differs from the id-first order used for
            // flat rows.
            val key = w.textAny("row_id", "rowId", "id")
            if (key.isBlank()) continue
            // A missing revision counts as 0, so any row carrying a revision beats an unversioned
            // copy of the same key.
            val revision = w.longOrNull("revision") ?: 0L
            val existing = byKey[key]
            if (existing != null) {
                // Only a strictly higher stored revision is kept, so ties go to the later copy.
                // Revisions 2 then 2 keep the second; 3 then 2 keep the first. Either way the key
                // keeps its first position.
                if (existing.first > revision) continue
                byKey[key] = revision to w
            } else {
                keyOrder += key
                byKey[key] = revision to w
            }
        }
        // Every element lacked a key, so the session is left as it was.
        if (keyOrder.isEmpty()) return
        val out = mutableListOf<TimelineRow>()
        // Set by turn_error rows while building; if several rows are rate-limited, the last one
        // wins.
        var rateLimit: RateLimitBanner? = null
        val lastIndex = keyOrder.lastIndex
        for ((index, key) in keyOrder.withIndex()) {
            val pair = byKey[key] ?: continue
            // Accepts either a wrapper object whose "row" field holds the data or the data object
            // itself.
            val w = (pair.second.objOrNull("row") ?: pair.second)
            // Kinds other than the four handled below add nothing to out.
            when (w.textAny("kind", "type")) {
                "message_turn" -> {
                    // A message turn without a "turn" object is skipped as a whole.
                    val turn = w.objOrNull("turn") ?: continue
                    // Rows without a turn id use the row key, so merged text and tool rows still
                    // share a turnId.
                    val turnIdResolved = turn.textAny("id").ifBlank { key }
                    val role = turn.textAny("role").lowercase()
                    val phase = w.textAny("phase").lowercase()
                    val lastRow = index == lastIndex
                    // Only the last streaming turn becomes the in-flight turn.
                    if (lastRow && phase == "streaming" && session.inFlightTurnId == null) {
                        session.inFlightTurnId = turnIdResolved
                    }
                    // A turn is live when it is streaming, or when it is the final row while any
                    // in-flight turn is set. For example, a last row in phase "done" is still live
                    // if an earlier user_turn_created set inFlightTurnId.
                    val isLiveTurn = phase == "streaming" || (lastRow && session.inFlightTurnId != null)
                    val liveTone = if (isLiveTurn) TimelineTone.Live else TimelineTone.Quiet
                    val blocks = turn.arrOrNull("blocks").orEmpty()
                    val modelId = turn.textAny("model", "model_id", "modelId").takeIf(String::isNotBlank)
                    // The turn's duration is narrowed to Int and later used as the thinking
                    // duration when a thinking block has none.
                    val turnElapsed = (turn.longOrNull("duration_ms") ?: turn.longOrNull("durationMs"))?.toInt()
                    // The usage label changes only when both numbers exist and the window size is
                    // positive. Turns are walked in order, so the last turn carrying usage decides
                    // the label.
                    turn.objOrNull("usage")?.value?.let { usage ->
                        val used = usage["context_used"]?.asNumber() ?: usage["used"]?.asNumber()
                        val size = usage["context_window_max"]?.asNumber() ?: usage["size"]?.asNumber()
                        if (used != null && size != null && size > 0.0) {
                            session.usageLabel = "${used.toLong()} / ${size.toLong()}"
                        }
                    }
                    // Roles other than user and assistant add no rows, though their usage has
                    // already been read.
                    if (role == "user") {
                        // Only blocks typed "text" with non-blank text count; they are joined by
                        // newlines, and the turn's own text is the fallback.
                        val userBlocks = blocks.mapNotNull { b ->
                            val bo = b.asObject() ?: return@mapNotNull null
                            if (bo.textAny("type") == "text") bo.textAny("text", "content").takeIf(String::isNotBlank) else null
                        }
                        val text = userBlocks.joinToString("\n").ifBlank { turn.textAny("text", "content") }
                        // The tx:user: prefix is what later counts of snapshot user rows look for.
                        if (text.isNotBlank()) out += TimelineRow(
                            id = "tx:user:$key", kind = "user", title = "", body = text,
                            tone = TimelineTone.Quiet, turnId = turnIdResolved,
                        )
                    } else if (role == "assistant") {
                        // tool_result blocks belong to the paired tool_use.
                        val resultsByToolUse = blocks.mapNotNull { it.asObject() }
                            .filter { it.textAny("type") == "tool_result" }
                            .mapNotNull { result -> result.textAny("tool_use_id", "toolUseId", "id").takeIf(String::isNotBlank)?.let { it to result } }
                            .toMap()
                        // Blocks are handled in order; text and thinking merge only with the row
                        // added just before them, so a tool row in between starts a new segment.
                        for ((bi, block) in blocks.withIndex()) {
                            val bo = block.asObject() ?: continue
                            when (bo.textAny("type")) {
                                "tool_use" -> {
                                    // Without an id, the block gets key:index as its id, which no
                                    // tool_result can name, so such a tool never finds a result.
                                    val toolUseId = bo.textAny("tool_use_id", "toolUseId", "id").ifBlank { "$key:$bi" }
                                    val name = bo.textAny("tool_name", "toolName", "name", "title").ifBlank { "工具" }
                                    val result = resultsByToolUse[toolUseId]
                                    // Either spelling of the error flag marks the tool as failed.
                                    val failed = result?.boolOrNull("is_error") == true || result?.boolOrNull("isError") == true
                                    // An explicit status wins. Otherwise the status is derived: an
                                    // error result gives failed, any result gives completed, no
                                    // result in a live turn gives running, and else completed.
                                    val status = bo.textAny("status").ifBlank {
                                        if (failed) "failed" else if (result != null) "completed" else if (isLiveTurn) "running" else "completed"
                                    }
                                    val toolKind = bo.textAny("kind", "tool_kind", "toolKind")
                                    val input = jsonPayload(bo, "input_preview", "inputPreview", "raw_input", "input")
                                    // The paired result's output is preferred; the tool_use
                                    // block's own preview fields are the fallback.
                                    val output = result?.textAny("output_preview", "outputPreview", "output", "content").orEmpty().ifBlank { bo.textAny("output_preview", "outputPreview", "output") }
                                    out += TimelineRow(
                                        id = "tx:tool:$key:$toolUseId",
                                        kind = "tool",
                                        title = name,
                                        body = output,
                                        tone = when {
                                            // Checks run in order, so a failed flag or failure
                                            // wording beats any completion wording, and a paired
                                            // result beats a live turn.
                                            failed || status.contains("fail", true) || status.contains("error", true) -> TimelineTone.Stop
                                            status.contains("complet", true) || status.contains("success", true) || status.contains("done", true) || result != null -> TimelineTone.Quiet
                                            isLiveTurn -> TimelineTone.Live
                                            else -> TimelineTone.Quiet
                                        },
                                        toolName = name,
                                        toolKind = toolKind,
                                        toolStatus = status,
                                        toolInput = input,
                                        turnId = turnIdResolved,
                                        modelName = modelId,
                                    )
                                }
                                "plan" -> {
                                    // The latest plan block replaces the previous plan.
                                    val entries = bo.arrOrNull("entries").orEmpty()
                                    // An empty or missing entries list leaves the current plan; a
                                    // non-empty one replaces it, so across rows the last non-empty
                                    // plan block wins.
                                    if (entries.isNotEmpty()) {
                                        session.planLines.clear()
                                        session.planTasks.clear()
                                        // The index counts skipped entries too, so task indices
                                        // can have gaps: entries [blank, "a"] give one task with
                                        // index 1.
                                        for ((i, e) in entries.withIndex()) {
                                            val eo = e.asObject() ?: continue
                                            val status = eo.textOrNull("status")
                                            val text = eo.textOrNull("content")
                                                ?: eo.textOrNull("text").orEmpty()
                                            if (text.isBlank()) continue
                                            // A plan line is "status · text", or just the text
                                            // when there is no status.
                                            session.planLines += listOfNotNull(status, text).joinToString(" · ")
                                            session.planTasks += PlanTask(i, text, parsePlanTaskStatus(status.orEmpty()), eo.textOrNull("priority"))
                                        }
                                    }
                                }
                                "text" -> {
                                    val text = bo.textAny("text")
                                    if (text.isNotBlank()) {
                                        val prev = out.lastOrNull()
                                        // Consecutive text blocks of the same turn collapse into
                                        // one assistant row.
                                        if (prev != null && prev.kind == "assistant" && prev.turnId == turnIdResolved) {
                                            // A blank-line separator is added only when neither
                                            // side already has a newline at the join: "a" plus "b"
                                            // gives "a\n\nb", while "a\n" plus "b" gives "a\nb".
                                            val sep = if (prev.body.endsWith("\n") || text.startsWith("\n")) "" else "\n\n"
                                            // The merged row keeps the id of its first block, and
                                            // a missing model id keeps the earlier one.
                                            out[out.lastIndex] = prev.copy(body = prev.body + sep + text, tone = liveTone, modelName = modelId ?: prev.modelName)
                                        } else {
                                            out += TimelineRow(
                                                id = "tx:asst:$key:$bi", kind = "assistant", title = "", body = text,
                                                tone = liveTone, turnId = turnIdResolved, modelName = modelId,
                                            )
                                        }
                                    }
                                }
                                "thinking" -> {
                                    val text = bo.textAny("text")
                                    // The block's own duration is used first, then the turn's
                                    // duration.
                                    val think = (bo.longOrNull("duration_ms") ?: bo.longOrNull("durationMs"))?.toInt() ?: turnElapsed
                                    if (text.isNotBlank()) {
                                        val prev = out.lastOrNull()
                                        // Reasoning segments always join with a blank line. A
                                        // newer duration replaces the stored one, and a missing
                                        // one keeps it.
                                        if (prev != null && prev.kind == "reasoning" && prev.turnId == turnIdResolved) {
                                            out[out.lastIndex] = prev.copy(
                                                body = prev.body + "\n\n" + text,
                                                thinkingDurationMs = think ?: prev.thinkingDurationMs,
                                                tone = liveTone, modelName = modelId ?: prev.modelName,
                                            )
                                        } else {
                                            out += TimelineRow(
                                                id = "tx:think:$key:$bi", kind = "reasoning", title = "", body = text,
                                                tone = liveTone, thinkingDurationMs = think, turnId = turnIdResolved,
                                                modelName = modelId,
                                            )
                                        }
                                    }
                                }
                                else -> {} // tool_result is paired with its tool_use above
                            }
                        }
                    }
                }
                "file_change_summary" -> {
                    // The summary may be nested under "summary" or be the row object itself.
                    val summary = w.objOrNull("summary") ?: w
                    val files = summary.arrOrNull("files").orEmpty()
                    var add = 0L
                    var remove = 0L
                    // Totals include files without a path even though those files produce no item.
                    // For example, a pathless 5/1 entry still adds 5 and 1 to the sums.
                    val changes = files.mapNotNull { f ->
                        val fo = f.asObject() ?: return@mapNotNull null
                        val a = fo.longOrNull("additions") ?: 0L
                        val d = fo.longOrNull("deletions") ?: 0L
                        add += a
                        remove += d
                        val path = fo.textAny("path")
                        if (path.isBlank()) return@mapNotNull null
                        // The diff comes from the string hunks joined by newlines; if there are
                        // none, the "diff" field is used, then "patch".
                        val diff = fo.arrOrNull("hunks").orEmpty().mapNotNull { it.asText() }
                            .takeIf(List<String>::isNotEmpty)?.joinToString("\n")
                            ?: fo.textOrNull("diff") ?: fo.textOrNull("patch")
                        FileChangeItem(path, a.toInt(), d.toInt(), diff)
                    }
                    // The file list is replaced only when at least one file has a path, but the
                    // addition and deletion totals are always overwritten.
                    if (changes.isNotEmpty()) { session.fileChanges.clear(); session.fileChanges.addAll(changes) }
                    session.additions = add; session.deletions = remove
                    // With line counts the label is "+add −remove". Otherwise a count label is
                    // built from the file count, then the "changed" or "files" fields, and failing
                    // all of these the previous label is kept. Files 3/1 and 0/2 give "+3 −3"; two
                    // files with zero counts give a count label of 2.
                    session.fileChangeLabel = if (add > 0 || remove > 0) "+$add −$remove"
                        else (files.size.toLong().takeIf { it > 0 } ?: summary.longOrNull("changed") ?: summary.longOrNull("files"))?.let { "$it 个文件" }
                        ?: session.fileChangeLabel
                }
                "turn_error" -> {
                    val err = w.objOrNull("error")
                    // A doubly nested error message is preferred over the outer error's message.
                    val text = err?.objOrNull("error")?.textAny("message") ?: err?.textAny("message").orEmpty()
                    val inner = err?.objOrNull("error") ?: err
                    // Rate limiting is read from the innermost error object. The banner row id
                    // matches this row's id so the check after the loop can locate it.
                    if (inner != null && inner.textAny("kind") == "rate_limited") {
                        rateLimit = parseRateLimit(inner, "tx:err:$key", session.agentId)
                    }
                    // A rate-limited error with a blank message adds no row, so its banner cannot
                    // be found in out and survives the check after the loop.
                    if (text.isNotBlank()) out += TimelineRow(
                        id = "tx:err:$key", kind = "turn_failed", title = "失败", body = text,
                        tone = TimelineTone.Stop,
                    )
                }
                "session_notice" -> {
                    // Only notices that parse as agent handoffs add a row.
                    parseHandoffNotice(w.objOrNull("notice"), "tx:handoff:$key")?.let { out += it }
                }
            }
        }
        // A user turn at or after the rate-limit error supersedes the banner.
        rateLimit?.let { banner ->
            val bannerIndex = out.indexOfFirst { it.id == banner.rowId }
            // The last user row is compared with the banner's row. Banner at 2 and user at 4 drops
            // the banner; a user only at 1 keeps it.
            val laterUser = out.indexOfLast { it.kind == "user" }
            if (bannerIndex >= 0 && laterUser >= bannerIndex) {
                rateLimit = null
            }
        }
        // Assigned on every call that gets this far, so a snapshot without a rate-limited error
        // clears any earlier banner.
        session.rateLimit = rateLimit
        // If nothing renderable came out, session.rows stays as it was, though in-flight turn,
        // usage, plan and banner may already have changed.
        if (out.isNotEmpty()) {
            // txUserCount counts snapshot user rows already in the session before this rebuild;
            // freshTxUserCount counts the ones in this snapshot.
            val txUserCount = session.rows.count { it.id.startsWith("tx:user:") }
            val freshTxUserCount = out.count { it.kind == "user" }
            session.optimisticUserText?.let { text ->
                val pastBaseline = freshTxUserCount > session.optimisticBaselineUserCount
                // Matching by text applies only when the session held no snapshot user rows yet,
                // so a repeated message is not mistaken for the new one.
                val confirmedByContent = txUserCount == 0
                    && out.lastOrNull { it.kind == "user" }?.body?.trim() == text
                if (pastBaseline || confirmedByContent) {
                    session.optimisticUserText = null
                    // Clear the optimistic thinking hint once work follows the user
                    // message or a turn is in flight.
                    val lastUserIdx = out.indexOfLast { it.kind == "user" }
                    // The hint is cleared when any row follows the last user row, or when a turn
                    // is in flight.
                    if ((lastUserIdx in 0 until out.lastIndex) || session.inFlightTurnId != null) {
                        session.optimisticThinkingUntilMs = 0
                    }
                }
            }
            // While a send is unconfirmed, local user rows are kept. When this snapshot holds no
            // more user rows than before, trailing non-snapshot user rows are kept. When it holds
            // more, local user rows are dropped.
            val keptUsers = if (session.optimisticUserText != null) {
                // Optimistic send pending: keep the local user rows.
                session.rows.filter { it.id.startsWith("local:") && it.kind == "user" }
                    .ifEmpty {
                        // The enclosing branch only runs while optimisticUserText is non-null, so
                        // the assertion holds.
                        val text = session.optimisticUserText!!
                        // With no local row left, one is rebuilt from the pending text so the
                        // message stays visible.
                        listOf(TimelineRow(id = "local:preserved", kind = "user", title = "", body = text, tone = TimelineTone.Quiet))
                    }
            } else if (freshTxUserCount <= txUserCount) {
                // Keep local user rows after the last tx: row, dropping those whose
                // text just landed in `out` as a real user row.
                val lastTxIndex = session.rows.indexOfLast { it.id.startsWith("tx:") }
                // Only user rows after the last tx: row survive; earlier ones sat before known
                // snapshot content.
                session.rows
                    .drop(if (lastTxIndex >= 0) lastTxIndex + 1 else 0)
                    .filter { !it.id.startsWith("tx:") && it.kind == "user" }
                    .filter { local ->
                        val substantiallyNewTxArrived = freshTxUserCount > 0 && txUserCount == 0
                        val txMatches = substantiallyNewTxArrived && out.any {
                            it.kind == "user" && it.body.trim() == local.body.trim()
                        }
                        !txMatches
                    }
            } else emptyList()
            // Keep rows the snapshot does not carry: pending prompts, turn-end,
            // binding failure, blocked, delegation, relation and artifact rows.
            val preserved = session.rows.filter {
                // Rows with these prefixes, or with an open pending request, come only from
                // events. Other event rows, such as tool:, user:, note:, steer:, term:, asst: and
                // think: rows, are dropped by the rebuild.
                it.pendingKind != null
                    || it.id.startsWith("end:")
                    || it.id.startsWith("bind-fail:")
                    || it.id.startsWith("blocked:")
                    || it.id.startsWith("del:")
                    || it.id.startsWith("rel:")
                    || it.id.startsWith("art:")
            }
            // The rebuilt order is snapshot rows, then kept user rows, then preserved event rows.
            session.rows.clear()
            session.rows.addAll(out)
            session.rows.addAll(keptUsers)
            session.rows.addAll(preserved)
        }
    }

    /** Seeds mode and config controls; existing values are kept. */
    fun applySessionControls(session: TimelineSession, payload: JsonValue?) {
        // Accepts an object or JSON text of one; anything else changes nothing.
        val object_ = unwrapObject(payload) ?: return
        val currentMode = object_.fields("current_mode", "currentMode", "current_mode_id", "currentModeId")
        // The snapshot mode seeds only an empty mode id, so a mode set by session_mode_updated is
        // not overwritten.
        if (currentMode.isNotBlank() && session.currentModeId.isBlank()) {
            session.currentModeId = currentMode
        }
        // Modes are read only when none are known yet. Entries without an id are skipped, and the
        // name falls back to the id.
        if (session.sessionModes.isEmpty()) {
            for (v in object_.arrOrNull("modes").orEmpty()) {
                val o = v.asObject() ?: continue
                val id = o.textAny("id", "mode_id", "modeId")
                if (id.isBlank()) continue
                session.sessionModes += SessionMode(id, o.textAny("name", "label").ifBlank { id })
            }
        }
        if (session.sessionConfig.isEmpty()) {
            // The first key that holds an array is used; arrays under later keys are ignored.
            val options = object_.arrOrNull("config_options")
                ?: object_.arrOrNull("configOptions")
                ?: object_.arrOrNull("options")
            for (v in options.orEmpty()) {
                // Entries that parseConfigOption rejects, such as those without a key, are
                // skipped.
                parseConfigOption(v)?.let { session.sessionConfig += it }
            }
        }
    }

    fun apply(session: TimelineSession, event: RemoteEvent) {
        // Events at or below the last applied sequence are ignored as replays. The sequence is
        // recorded before handling, so a handler that throws still marks it as seen.
        if (event.sequence <= session.lastSequence) return
        session.lastSequence = event.sequence
        // object_ may be null; the nullable helpers at the end then return blanks instead of
        // throwing.
        val object_ = unwrapObject(event.payload)
        // Kinds not named below fall through to the else branch, which may add a note row.
        when (event.kind) {
            "turn_cancelled" -> finishTurn(session, event, "已取消", TimelineTone.Quiet)
            "tool_call_upsert" -> upsert(session, toolRow(session, event, object_))
            "terminal_updated" -> upsert(
                session,
                TimelineRow(
                    "term:${event.sequence}", "terminal", "终端",
                    object_.nestedText("terminal", "title") ?: object_.textOrEmpty("output"), TimelineTone.Quiet,
                )
            )
            "agent_binding_ready" -> session.rows.removeAll { it.id == "bind" }
            "user_turn_created" -> {
                // Without a turn id, the turn is named after the event sequence, for example
                // turn:42.
                val turnId = object_.fields("turn_id", "turnId").ifBlank { "turn:${event.sequence}" }
                session.inFlightTurnId = turnId
                session.optimisticUserText = null
                session.optimisticThinkingUntilMs = 0
                // A new turn clears the previous turn's end notices and end rows.
                session.notices.removeAll { it.id.startsWith("end:") }
                session.rows.removeAll { it.id.startsWith("end:") }
                val text = userText(object_)
                // Local optimistic rows are removed before the server's user row is added, so the
                // message is not shown twice.
                session.rows.removeAll { it.id.startsWith("local:") }
                // The message counts as already shown only if the latest user row comes after the
                // latest assistant row, came from a snapshot and has the same trimmed text.
                val lastUser = session.rows.indexOfLast { it.kind == "user" }
                val lastAssistant = session.rows.indexOfLast { it.kind == "assistant" }
                // Skip when the snapshot already shows this user message.
                val alreadyShown = lastUser >= 0 && lastUser > lastAssistant &&
                    session.rows[lastUser].id.startsWith("tx:user:") &&
                    session.rows[lastUser].body.trim() == text.trim()
                if (!alreadyShown) {
                    // Keyed by user:turnId, so a repeated event for the same turn replaces its row
                    // rather than adding one.
                    upsert(session, TimelineRow(id = "user:$turnId", kind = "user", title = "", body = text, tone = TimelineTone.Quiet, turnId = turnId))
                }
            }
            "turn_blocked" -> {
                // reason may be null; textOrEmpty then yields blanks and the kind falls to
                // Blocked.
                val reason = object_?.objOrNull("reason")
                val pendingKind = when (reason.textOrEmpty("kind")) {
                    "permission" -> PendingKind.Permission
                    "question" -> PendingKind.Question
                    else -> PendingKind.Blocked
                }
                // Keyed by sequence; these rows are removed wholesale when any pending request of
                // either kind resolves.
                upsert(
                    session,
                    TimelineRow(
                        id = "blocked:${event.sequence}",
                        kind = event.kind,
                        title = "等待你",
                        body = reason.textOrEmpty("message").ifBlank { pendingKind.name },
                        tone = TimelineTone.Hold,
                        pendingKind = pendingKind,
                        pendingId = reason.textOrEmpty("permission_id").ifBlank { reason.textOrEmpty("question_id") },
                    )
                )
            }
            "conversation_steering" -> upsert(
                session,
                TimelineRow(
                    id = "steer:${event.sequence}",
                    kind = event.kind,
                    title = "",
                    body = object_.nestedText("event", "text") ?: object_.textOrEmpty("text"),
                    tone = TimelineTone.Live,
                    turnId = object_.textOrEmpty("expected_turn_id"),
                )
            )
            "raw_diagnostic_recorded" -> {}
            "permission_requested" -> {
                // The prompt is replaced only when the payload parses; the pending row is added
                // regardless.
                PermissionPrompt.from(event.payload)?.let { session.permissionPrompt = it }
                // The request object is used when present, otherwise the payload itself.
                pending(session, event, object_, PendingKind.Permission, "权限", object_?.objOrNull("request") ?: object_)
            }
            "question_responded" -> {
                // A blank id clears whatever question is pending and resolves every question row;
                // a given id clears only a matching one.
                val id = object_.fields("question_id", "questionId")
                if (id.isNotBlank()) {
                    if (session.pendingQuestion?.id == id) session.pendingQuestion = null
                } else {
                    session.pendingQuestion = null
                }
                // Besides clearing the matching rows, resolvePending removes all blocked: rows.
                resolvePending(session, PendingKind.Question, id)
            }
            "turn_interrupted" -> finishTurn(session, event, "已中断", TimelineTone.Stop, "不会自动重发。点重试继续。")
            "delegation_started" -> upsert(
                session,
                TimelineRow(
                    id = "del:${object_.nestedText("delegation", "delegation_id")}",
                    kind = event.kind,
                    title = "委派",
                    body = object_.nestedText("delegation", "task_preview").orEmpty(),
                    tone = TimelineTone.Live,
                    childConversationId = object_.nestedText("delegation", "child_conversation_id").orEmpty(),
                )
            )
            "session_config_options_updated" -> {
                // An empty or missing options array leaves the current config in place.
                val options = object_?.arrOrNull("options").orEmpty()
                if (options.isNotEmpty()) {
                    session.sessionConfig.clear()
                    for (v in options) {
                        parseConfigOption(v)?.let { session.sessionConfig += it }
                    }
                }
            }
            "user_turn_queued" -> {}
            "agent_session_info_updated" -> {
                // A title inside "patch" takes precedence over a top-level title; blank titles are
                // ignored.
                val title = object_?.objOrNull("patch")?.textOrNull("title") ?: object_.textOrEmpty("title")
                if (title.isNotBlank()) session.title = title
            }
            "user_turn_started" -> {
                // Without an id, the placeholder "running" still marks a turn as in flight.
                session.inFlightTurnId = object_.fields("turn_id", "turnId").ifBlank { "running" }
                session.optimisticThinkingUntilMs = 0
                // Rows for queued turns are dropped once a turn starts.
                session.rows.removeAll { it.id.startsWith("queued-turn:") }
            }
            "agent_binding_load_failed", "agent_binding_recovery_failed" -> upsert(
                session,
                TimelineRow(
                    "bind-fail:${event.sequence}", event.kind, "Agent 未能启动",
                    object_.textOrEmpty("reason").ifBlank { object_.nestedText("reason", "kind") ?: "" },
                    TimelineTone.Stop,
                )
            )
            "session_config_stale" -> {
                // Only an explicit stale flag adds the notice; a false flag does not remove an
                // existing one.
                if (object_?.boolOrNull("stale") == true) {
                    upsertNotice(session, SessionNotice("stale", NoticeSeverity.Warning, "默认未生效", object_.textOrEmpty("reason")))
                }
            }
            "assistant_text_delta" -> appendAssistant(session, object_, body = object_.textOrEmpty("text"))
            "artifact_revision_recorded" -> upsert(
                session,
                TimelineRow(
                    "art:${object_.nestedText("artifact", "artifact_id")}", event.kind, "产物",
                    object_.nestedText("artifact", "relative_path").orEmpty(), TimelineTone.Quiet,
                )
            )
            "assistant_reasoning_delta" -> appendAssistant(session, object_, thinking = object_.textOrEmpty("text"))
            "plan_updated" -> {
                // Unlike snapshot plan blocks, this event replaces the plan even when entries are
                // empty, so an empty list clears it.
                session.planLines.clear()
                session.planTasks.clear()
                // Task indices are list positions, so skipped entries leave gaps.
                for ((i, e) in object_?.arrOrNull("entries").orEmpty().withIndex()) {
                    val eo = e.asObject() ?: continue
                    val status = eo.textOrNull("status")
                    val text = eo.textOrNull("content")
                        ?: eo.textOrNull("text").orEmpty()
                    if (text.isBlank()) continue
                    session.planLines += listOfNotNull(status, text).joinToString(" · ")
                    session.planTasks += PlanTask(i, text, parsePlanTaskStatus(status.orEmpty()), eo.textOrNull("priority"))
                }
            }
            "delegation_completed" -> upsert(
                session,
                TimelineRow(
                    "del:${object_.textOrEmpty("delegation_id")}", event.kind, "委派结束",
                    object_.nestedText("result", "text_preview").orEmpty(), TimelineTone.Quiet,
                )
            )
            "feedback_submitted" -> {
                // Feedback resolves rows of the Question kind, the same kind used for feedback
                // requests.
                val id = object_.fields("feedback_id", "feedbackId")
                if (id.isNotBlank()) {
                    if (session.pendingQuestion?.id == id) session.pendingQuestion = null
                } else {
                    session.pendingQuestion = null
                }
                resolvePending(session, PendingKind.Question, id)
            }
            "session_mode_updated" -> {
                // A blank mode id keeps the current one; a non-empty modes list replaces the known
                // modes.
                val modeId = object_.fields("current_mode_id", "currentModeId", "mode_id", "modeId")
                if (modeId.isNotBlank()) session.currentModeId = modeId
                val modes = object_?.arrOrNull("modes").orEmpty()
                if (modes.isNotEmpty()) {
                    session.sessionModes.clear()
                    for (v in modes) {
                        val o = v.asObject() ?: continue
                        val id = o.textAny("id", "mode_id", "modeId")
                        if (id.isBlank()) continue
                        session.sessionModes += SessionMode(id, o.textAny("name", "label").ifBlank { id })
                    }
                }
            }
            "prompt_capabilities_updated" -> applySteeringCapabilities(session, object_?.objOrNull("capabilities") ?: object_)
            "agent_binding_recovered" -> {}
            "permission_responded" -> {
                // Same rule as questions: a blank id clears any prompt and resolves every
                // permission row.
                val id = object_.fields("permission_id", "permissionId")
                if (id.isNotBlank()) {
                    if (session.permissionPrompt?.id == id) session.permissionPrompt = null
                } else {
                    session.permissionPrompt = null
                }
                resolvePending(session, PendingKind.Permission, id)
            }
            "turn_completed" -> {
                // Completion clears turn state and end notices. End rows stay in the timeline;
                // only turn_cancelled rows are removed.
                session.rateLimit = null
                session.inFlightTurnId = null
                session.optimisticThinkingUntilMs = 0
                session.permissionPrompt = null
                session.pendingQuestion = null
                session.notices.removeAll { it.id.startsWith("end:") }
                session.rows.removeAll { it.kind == "turn_cancelled" }
            }
            "feedback_requested" -> {
                // Feedback requests share the pending question slot and the Question kind with
                // question_requested.
                PendingQuestion.from(event.payload)?.let { session.pendingQuestion = it }
                pending(session, event, object_, PendingKind.Question, "反馈", object_?.objOrNull("request") ?: object_)
            }
            "turn_failed" -> {
                // The banner row id end:sequence matches the end row that finishTurn adds for this
                // event.
                val error = object_?.objOrNull("error")
                if (error != null && error.textAny("kind") == "rate_limited") {
                    session.rateLimit = parseRateLimit(error, "end:${event.sequence}", session.agentId)
                }
                // The nested error message is preferred over a top-level message.
                finishTurn(session, event, "失败", TimelineTone.Stop, object_.nestedText("error", "message") ?: object_.textOrEmpty("message"))
            }
            "usage_updated" -> {
                // Usage may be nested or flat. Unlike the snapshot path, this clears the label
                // when either number is missing and does not require a positive size.
                val usage = object_?.objOrNull("usage") ?: object_
                val used = usage?.value?.get("used")?.asNumber()
                val size = usage?.value?.get("size")?.asNumber()
                session.usageLabel = if (used != null && size != null) "${used.toLong()} / ${size.toLong()}" else null
            }
            "agent_binding_started" -> {
                // The generic id "agent", in any case, is ignored, and so are workspace ids that
                // start with "/".
                val agentId = object_.fields("agent_id", "agentId", "agent_type")
                if (agentId.isNotBlank() && !agentId.equals("agent", true)) session.agentId = agentId
                val workspaceId = object_.fields("workspace_id", "workspaceId")
                if (workspaceId.isNotBlank() && !workspaceId.startsWith("/")) session.workspaceId = workspaceId
            }
            "agent_connection_status_changed" -> session.agentStatus = object_.textOrEmpty("status")
            "conversation_created" -> object_?.textOrNull("title")?.let { session.title = it }
            "question_requested" -> {
                // Questions fill the same pending slot and row kind as feedback requests.
                PendingQuestion.from(event.payload)?.let { session.pendingQuestion = it }
                pending(session, event, object_, PendingKind.Question, "提问", object_?.objOrNull("request") ?: object_)
            }
            "assistant_content_appended" -> appendAssistant(
                session, object_,
                contentPreview(object_?.objOrNull("block")),
                thinkingPreview(object_?.objOrNull("block")),
            )
            "available_commands_updated" -> {
                // Commands are cleared first, so an event without a commands array leaves the list
                // empty.
                session.availableCommands.clear()
                val commands = object_?.arrOrNull("commands")
                    ?: object_?.arrOrNull("availableCommands")
                    ?: object_?.objOrNull("event")?.arrOrNull("commands")
                    ?: object_?.objOrNull("event")?.arrOrNull("availableCommands").orEmpty()
                for (item in commands) {
                    val value = item.asObject() ?: continue
                    // A leading slash is stripped, so "/help" and "help" give the same token with
                    // text "/help" and key native:help:help.
                    val label = value.textAny("name", "command").removePrefix("/")
                    if (label.isNotBlank()) {
                        session.availableCommands += ComposerToken(TokenPrefix.Slash, label, "/$label", value.textAny("description", "hint"), "native:$label:$label")
                    }
                }
            }
            "conversation_relation_created" -> upsert(
                session,
                TimelineRow(
                    id = "rel:${object_.textOrEmpty("relation_id")}",
                    kind = event.kind,
                    title = "子会话",
                    body = object_.textOrEmpty("child_conversation_id"),
                    tone = TimelineTone.Quiet,
                    childConversationId = object_.textOrEmpty("child_conversation_id"),
                )
            )
            "file_change_summary_updated" -> {
                // Mirrors the snapshot file summary, except that with no counts and no file count
                // the label becomes null rather than keeping its old value.
                val summary = object_?.objOrNull("summary") ?: object_
                val files = summary?.arrOrNull("files").orEmpty()
                var add = 0L
                var remove = 0L
                val changes = files.mapNotNull { f ->
                    val fo = f.asObject() ?: return@mapNotNull null
                    val a = fo.longOrNull("additions") ?: 0L
                    val d = fo.longOrNull("deletions") ?: 0L
                    add += a
                    remove += d
                    val path = fo.textAny("path")
                    if (path.isBlank()) return@mapNotNull null
                    val diff = fo.arrOrNull("hunks").orEmpty().mapNotNull { it.asText() }
                        .takeIf(List<String>::isNotEmpty)?.joinToString("\n")
                        ?: fo.textOrNull("diff") ?: fo.textOrNull("patch")
                    FileChangeItem(path, a.toInt(), d.toInt(), diff)
                }
                if (changes.isNotEmpty()) { session.fileChanges.clear(); session.fileChanges.addAll(changes) }
                session.additions = add; session.deletions = remove
                session.fileChangeLabel = if (add > 0 || remove > 0) "+$add −$remove"
                    else (files.size.toLong().takeIf { it > 0 } ?: summary?.longOrNull("changed") ?: summary?.longOrNull("files"))?.let { "$it 个文件" }
            }
            "conversation_input" -> applyInput(session, object_)
            else -> {
                // Unknown kinds add a note row only if they are not listed as silent and carry
                // visible text.
                if (event.kind !in silentKinds) {
                    val text = extractVisibleText(object_)
                    if (text.isNotBlank()) {
                        // Keyed by sequence, so each such event adds its own note.
                        upsert(session, TimelineRow("note:${event.sequence}", event.kind, "", text, TimelineTone.Quiet))
                    }
                }
            }
        }
    }

    /**
     * This gives one item per request whose row still carries a pendingKind; resolved rows have it
     * cleared. A request's turn_blocked row and its own row count once.
     */
    fun pendingItems(session: TimelineSession): List<PendingItem> =
        session.rows.filter { it.pendingKind != null }.distinctBy { it.pendingKind to it.pendingId.ifBlank { it.id } }.map { row ->
            PendingItem(
                session.conversationId,
                session.title.ifBlank { "会话" },
                row.pendingKind!!,
                row.pendingId,
                row.title,
                row.body,
                row.options,
                row.id,
            )
        }

    private fun applyInput(session: TimelineSession, payload: JsonValue.Object?) {
        // Input data may be nested under "event" or sit at the top level.
        val event = payload?.objOrNull("event") ?: payload
        val inputId = event.fields("input_id", "inputId")
        // The status comes from kind, then status, and defaults to submitted.
        val status = event.textOrEmpty("kind").ifBlank { event.fields("status") }.ifBlank { "submitted" }
        // Text comes from payload.text, then payload.displayText, then top-level text.
        val inputText = event?.objOrNull("payload")?.textOrNull("text")
            ?: event?.objOrNull("payload")?.textOrNull("displayText")
            ?: event.textOrEmpty("text")
        // Inputs without an id cannot be tracked and are ignored.
        if (inputId.isBlank()) return
        val revision = event?.longOrNull("revision") ?: 0L
        val sortKey = event?.longOrNull("sort_key") ?: event?.longOrNull("sortKey") ?: 0L
        // Cancelled, claimed or dispatched inputs leave the queue.
        if (status.contains("cancel", true) || status.contains("claimed", true) || status.contains("dispatch", true)) {
            // Any status containing cancel, claimed or dispatch removes the input, and nothing is
            // re-added.
            session.queued.removeAll { it.id == inputId }
            return
        }
        // An update replaces the stored entry whatever its revision.
        val next = QueuedInput(inputId, inputText, status, revision, sortKey)
        val old = session.queued.indexOfFirst { it.id == inputId }
        if (old >= 0) session.queued[old] = next else session.queued += next
        // The sort is stable, so entries with equal sort keys keep their arrival order; a missing
        // sort key counts as 0 and sorts first.
        session.queued.sortBy { it.sortKey }
    }

    private fun appendAssistant(session: TimelineSession, payload: JsonValue.Object?, body: String = "", thinking: String = "") {
        // The turn id falls back to the in-flight turn, then to the literal "turn"; a missing
        // message id becomes "live".
        val turnId = payload.fields("turn_id", "turnId").ifBlank { session.inFlightTurnId.orEmpty().ifBlank { "turn" } }
        val messageId = payload.fields("message_id", "messageId").ifBlank { "live" }
        // When both are given, reasoning is appended before text, so the reasoning segment comes
        // first.
        if (thinking.isNotBlank()) appendSegment(session, "think:$turnId:$messageId", "reasoning", thinking, turnId)
        if (body.isNotBlank()) appendSegment(session, "asst:$turnId:$messageId", "assistant", body, turnId)
    }

    /** Appends [text] to the last row when it is the same segment of [kind] for
     *  [turnId]; otherwise starts a new row, suffixing the id if [baseId] is taken. */
    private fun appendSegment(session: TimelineSession, baseId: String, kind: String, text: String, turnId: String) {
        val prev = session.rows.lastOrNull()
        // Appending continues only when the last row is the same kind, same turn and the same base
        // id or one of its suffixed ids.
        if (prev != null && prev.kind == kind && prev.turnId == turnId &&
            (prev.id == baseId || prev.id.startsWith("$baseId#"))) {
            // Deltas are concatenated with no separator, and the row is marked Live.
            session.rows[session.rows.lastIndex] = prev.copy(body = prev.body + text, tone = TimelineTone.Live)
        } else {
            // A taken base id gets the current row count as a suffix: with seven rows the new id
            // is baseId#7.
            val id = if (session.rows.any { it.id == baseId }) "$baseId#${session.rows.size}" else baseId
            session.rows += TimelineRow(id, kind, "", text, TimelineTone.Live, turnId = turnId)
        }
    }

    /** Builds a tool row, falling back to the prior row's fields where the update omits them. */
    private fun toolRow(session: TimelineSession, event: RemoteEvent, payload: JsonValue.Object?): TimelineRow {
        // The tool data may be nested under tool_call or be the payload itself.
        val tool = payload?.objOrNull("tool_call") ?: payload
        // The id always gets a "tool:" prefix; without an id at sequence 12 it becomes
        // tool:tool:12.
        val id = "tool:" + tool.fields("tool_call_id", "toolCallId", "id").ifBlank { "tool:${event.sequence}" }
        // Updates are partial. Each blank field below falls back to the row already stored under
        // this id.
        val prior = session.rows.firstOrNull { it.id == id }
        val title = tool.fields("title", "name").ifBlank { prior?.title.orEmpty() }
        val toolKind = tool.fields("kind", "tool_kind", "toolKind").ifBlank { prior?.toolKind.orEmpty() }
        val status = tool.fields("status").ifBlank { prior?.toolStatus.orEmpty() }
        // Raw input is preferred over previews here, the reverse of the snapshot path's order.
        val input = jsonPayload(tool, "raw_input", "rawInput", "input", "input_preview", "inputPreview")
            .ifBlank { prior?.toolInput.orEmpty() }
        val body = toolPreview(tool).ifBlank { prior?.body.orEmpty() }
        // The tone follows the merged status, so a status kept from the stored row keeps its tone.
        val tone = when {
            status.contains("fail", true) || status.contains("error", true) -> TimelineTone.Stop
            status.contains("complet", true) || status.contains("success", true) -> TimelineTone.Quiet
            else -> TimelineTone.Live
        }
        // The turn id falls back to the stored row's turn, then to the in-flight turn.
        val turnId = payload.fields("turn_id", "turnId")
            .ifBlank { prior?.turnId.orEmpty().ifBlank { session.inFlightTurnId.orEmpty() } }
        return TimelineRow(
            id, "tool", title.ifBlank { "工具" }, body, tone,
            toolName = title.ifBlank { prior?.toolName.orEmpty() },
            turnId = turnId,
            toolKind = toolKind,
            toolStatus = status,
            toolInput = input,
        )
    }

    /**
     * Direct text fields are tried first, then raw_output or content is flattened; both results
     * are capped at 8000 characters.
     */
    private fun toolPreview(tool: JsonValue.Object?): String {
        if (tool == null) return ""
        val direct = tool.textAny("raw_output_append", "output", "output_preview", "content")
        if (direct.isNotBlank()) return direct.take(8000)
        return flattenText(tool.value["raw_output"] ?: tool.value["content"]).take(8000)
    }

    /**
     * The first key holding non-blank text or any object or array wins; objects and arrays are
     * encoded as JSON text, and numbers and booleans are skipped.
     */
    private fun jsonPayload(obj: JsonValue.Object?, vararg keys: String): String =
        keys.firstNotNullOfOrNull { key ->
            obj?.value?.get(key)?.let { v ->
                when (v) {
                    is JsonValue.Text -> v.value.ifBlank { null }
                    is JsonValue.Object, is JsonValue.Array -> v.encode()
                    else -> null
                }
            }
        }.orEmpty()

    /**
     * The request id falls back to the event sequence. The row id is the lowercased kind plus that
     * id, so a repeated request replaces its row.
     */
    private fun pending(session: TimelineSession, event: RemoteEvent, payload: JsonValue.Object?, kind: PendingKind, title: String, request: JsonValue.Object?) {
        val id = request.fields("id", "permission_id", "permissionId", "question_id", "questionId").ifBlank { event.sequence.toString() }
        val options = request?.arrOrNull("options").orEmpty().mapNotNull { option ->
            val object_ = option.asObject() ?: return@mapNotNull null
            PendingOption(object_.textAny("option_id", "optionId", "id"), object_.textAny("label", "name"))
        }
        // The body is the first non-blank of tool name, prompt and message.
        upsert(session, TimelineRow("${kind.name.lowercase()}:$id", event.kind, title, request.fields("tool_name", "toolName", "prompt", "message"), TimelineTone.Hold, pendingKind = kind, pendingId = id, options = options))
    }

    /**
     * Resolved rows stay in the timeline but lose pendingKind and turn Quiet, which removes them
     * from pendingItems.
     */
    private fun resolvePending(session: TimelineSession, kind: PendingKind, id: String) {
        session.rows.replaceAll { row ->
            if (row.pendingKind == kind && (id.isBlank() || row.pendingId == id)) {
                row.copy(pendingKind = null, tone = TimelineTone.Quiet)
            } else row
        }
        // Every blocked: row is removed, whatever its kind or id.
        session.rows.removeAll { it.id.startsWith("blocked:") }
    }

    /**
     * Nothing changes unless the object names steering, steer or a delivery channel. For example,
     * a delivery channel alone makes steering known but unsupported.
     */
    fun applySteeringCapabilities(session: TimelineSession, caps: JsonValue.Object?) {
        if (caps == null) return
        val supported = caps.boolOrNull("steering") == true || caps.boolOrNull("steer") == true
        val channel = caps.textAny("delivery_channel", "deliveryChannel")
        if (!caps.value.containsKey("steering") && !caps.value.containsKey("steer") && channel.isBlank()) return
        session.canSteer = supported
        session.steeringKnown = true
    }

    /**
     * Capabilities that leave steering unknown force it to known and false; with no active binding
     * at all, steering is likewise false.
     */
    fun applyConversationDetail(session: TimelineSession, payload: JsonValue?) {
        val object_ = unwrapObject(payload) ?: return
        val activeBinding = object_.objOrNull("active_binding") ?: object_.objOrNull("activeBinding")
        val caps = activeBinding?.objOrNull("capabilities")
        if (caps != null) {
            applySteeringCapabilities(session, caps)
            if (!session.steeringKnown) {
                session.canSteer = false
                session.steeringKnown = true
            }
        } else if (activeBinding == null) {
            session.canSteer = false
            session.steeringKnown = true
        }
    }

    /**
     * The earliest plan-window reset is used first, then a raw reset time, then nothing.
     */
    private fun parseRateLimit(err: JsonValue.Object, rowId: String, agentId: String): RateLimitBanner {
        val raw = err.objOrNull("raw")
        val usage = err.objOrNull("plan_usage") ?: err.objOrNull("planUsage")
        val windowReset = usage?.arrOrNull("windows").orEmpty()
            .mapNotNull { it.asObject()?.longOrNull("resetsAtMs") }
            .minOrNull()
        // Reset times below 10^12 are seconds; convert them to milliseconds.
        val rawReset = (raw?.longOrNull("reset_at") ?: raw?.longOrNull("resetAt")
            ?: raw?.longOrNull("resets_at") ?: raw?.longOrNull("resetsAt"))
            ?.let { if (it < 1_000_000_000_000L) it * 1000 else it }
        // A retry delay of zero or less is treated as absent.
        val retrySeconds = raw?.longOrNull("retry_after_seconds") ?: raw?.longOrNull("retryAfterSeconds")
        return RateLimitBanner(
            rowId,
            agentId,
            windowReset ?: rawReset,
            retrySeconds?.takeIf { it > 0L },
            err.textAny("message"),
        )
    }

    /**
     * Only notices with the handoff announcement prefix and a JSON message naming both agents
     * produce a row; anything else returns null.
     */
    private fun parseHandoffNotice(notice: JsonValue.Object?, rowId: String): TimelineRow? {
        if (notice == null) return null
        val announcement = notice.textAny("announcement_id", "announcementId")
        if (!announcement.startsWith("host-note:agent-handoff")) return null
        val object_ = runCatching { JsonValue.parse(notice.textAny("message")) as? JsonValue.Object }.getOrNull() ?: return null
        val fromAgent = object_.textAny("fromAgent")
        val toAgent = object_.textAny("toAgent")
        if (fromAgent.isBlank() || toAgent.isBlank()) return null
        val isFork = object_.textAny("handoffKind") == "fork"
        val fromModel = object_.textAny("fromModel")
        val toModel = object_.textAny("toModel")
        val tokens = object_.longOrNull("handoffTokens")
        // With agents a and b and fromModel m the label reads "… · a (m) → b"; a token segment
        // follows only for a positive count.
        val label = buildString {
            append(if (isFork) "Fork 交接" else "交接")
            append(" · ")
            append(fromAgent)
            if (fromModel.isNotBlank()) append(" ($fromModel)")
            append(" → ")
            append(toAgent)
            if (toModel.isNotBlank()) append(" ($toModel)")
            if (tokens != null && tokens > 0L) append(" · 约 ${tokens} tokens")
        }
        return TimelineRow(rowId, "agent_handoff", "交接", label, TimelineTone.Quiet)
    }

    /**
     * Ends the live turn, drops any pending prompt or question, and records a notice and a
     * timeline row that share the id end:sequence.
     */
    private fun finishTurn(session: TimelineSession, event: RemoteEvent, title: String, tone: TimelineTone, body: String = "") {
        session.inFlightTurnId = null
        session.optimisticThinkingUntilMs = 0
        session.permissionPrompt = null
        session.pendingQuestion = null
        // A Stop tone maps to an Error notice and any other tone to Info; only interrupted turns
        // carry the retry action.
        upsertNotice(session, SessionNotice("end:${event.sequence}", if (tone == TimelineTone.Stop) NoticeSeverity.Error else NoticeSeverity.Info, title, body, if (event.kind == "turn_interrupted") "retry" else ""))
        upsert(session, TimelineRow("end:${event.sequence}", event.kind, title, body, tone))
    }

    /**
     * Notices are keyed by id, so the same id replaces its notice in place.
     */
    private fun upsertNotice(session: TimelineSession, notice: SessionNotice) {
        val index = session.notices.indexOfFirst { it.id == notice.id }
        if (index >= 0) session.notices[index] = notice else session.notices += notice
    }

    /**
     * Options without a key or id return null. Choices are gathered from plain fields, a select
     * kind and dependency maps, with duplicates by value removed and the first kept.
     */
    internal fun parseConfigOption(item: JsonValue): SessionConfigOption? {
        val object_ = item.asObject() ?: return null
        val key = object_.textAny("key", "id")
        if (key.isBlank()) return null
        val select = object_.objOrNull("kind")?.objOrNull("select")
        val boolean = object_.objOrNull("kind")?.objOrNull("boolean")
        val choices = buildList {
            addAll(parseConfigChoices(object_.value["choices"] ?: object_.value["options"] ?: object_.value["values"]))
            addAll(parseConfigChoices(select?.value?.get("options")))
            addAll(parseDependentChoices(object_.objOrNull("dependency")))
            // A boolean option without explicit choices gets Off/On.
            if (boolean != null && isEmpty()) {
                add(SessionConfigChoice("false", "Off"))
                add(SessionConfigChoice("true", "On"))
            }
        }.distinctBy { it.value }
        // The current value is the first non-blank one from the option itself, then its select
        // kind, then its boolean kind.
        val current = scalarText(object_, "value", "current", "currentValue", "current_value")
            .ifBlank { select?.let { scalarText(it, "currentValue", "current_value", "value") }.orEmpty() }
            .ifBlank { boolean?.let { scalarText(it, "currentValue", "current_value", "value") }.orEmpty() }
        return SessionConfigOption(
            key,
            object_.textAny("label", "name").ifBlank { key },
            object_.textAny("category"),
            current,
            choices,
        )
    }

    /**
     * Choices for every parent value are merged into one list, deduplicated by value.
     */
    private fun parseDependentChoices(dependency: JsonValue.Object?): List<SessionConfigChoice> {
        val byParent = dependency?.objOrNull("choices_by_parent_value")
            ?: dependency?.objOrNull("choicesByParentValue")
            ?: return emptyList()
        return byParent.value.values.flatMap { parseConfigChoices(it) }.distinctBy { it.value }
    }

    /**
     * Accepts an array, JSON text, or an object grouping choices under ungrouped, grouped, options
     * or choices; other shapes give an empty list.
     */
    private fun parseConfigChoices(node: JsonValue?): List<SessionConfigChoice> {
        if (node == null || node is JsonValue.Null) return emptyList()
        val items: List<JsonValue> = when (node) {
            is JsonValue.Array -> node.value
            is JsonValue.Text -> {
                // Choices may arrive as a JSON-encoded string.
                val parsed = runCatching { JsonValue.parse(node.value) }.getOrNull() ?: return emptyList()
                // Text that parses as JSON is read again as that value.
                return parseConfigChoices(parsed)
            }
            is JsonValue.Object -> node.arrOrNull("ungrouped")
                ?: node.arrOrNull("grouped")?.flatMap { it.asObject()?.arrOrNull("options").orEmpty() }
                ?: node.arrOrNull("options")
                ?: node.arrOrNull("choices").orEmpty()
            else -> emptyList()
        }
        return items.mapNotNull { parseConfigChoice(it) }
    }

    /**
     * Text choices use their text as both value and label, booleans are labelled On or Off, and
     * objects need a non-blank value or id.
     */
    private fun parseConfigChoice(item: JsonValue): SessionConfigChoice? = when (item) {
        is JsonValue.Text -> item.value.takeIf { it.isNotBlank() }?.let { SessionConfigChoice(it, it) }
        is JsonValue.Number -> SessionConfigChoice(item.value.toString(), item.value.toString())
        is JsonValue.Bool -> SessionConfigChoice(item.value.toString(), if (item.value) "On" else "Off")
        is JsonValue.Object -> {
            val value = scalarText(item, "value", "id")
            if (value.isBlank()) {
                null
            } else {
                SessionConfigChoice(
                    value,
                    item.textAny("label", "name").ifBlank { value },
                    item.textOrNull("description")?.takeIf { it.isNotBlank() },
                )
            }
        }
        else -> null
    }

    /**
     * Returns the first usable value among the keys. Blank text is skipped, but a number or
     * boolean is returned as soon as it is found.
     */
    private fun scalarText(obj: JsonValue.Object, vararg keys: String): String {
        for (key in keys) {
            when (val v = obj.value[key]) {
                is JsonValue.Text -> if (v.value.isNotBlank()) return v.value
                is JsonValue.Number -> return v.value.toString()
                is JsonValue.Bool -> return v.value.toString()
                else -> {}
            }
        }
        return ""
    }

    /**
     * Replaces the first row with the same id in place, keeping its position, or appends when the
     * id is new.
     */
    private fun upsert(session: TimelineSession, row: TimelineRow) {
        val index = session.rows.indexOfFirst { it.id == row.id }
        if (index >= 0) session.rows[index] = row else session.rows += row
    }

    /**
     * Non-blank block texts are joined by newlines; a top-level text field is the fallback.
     */
    private fun userText(payload: JsonValue.Object?): String {
        val text = payload?.arrOrNull("blocks").orEmpty().mapNotNull { b ->
            b.asObject()?.textAny("text", "content")?.takeIf { it.isNotBlank() }
        }.joinToString("\n")
        return text.ifBlank { payload.textOrEmpty("text") }
    }

    /**
     * Thinking blocks give no visible content; other blocks give their text, uri or output
     * preview.
     */
    private fun contentPreview(block: JsonValue.Object?): String {
        if (block == null) return ""
        if (block.textAny("type") == "thinking") return ""
        return block.textAny("text", "uri", "output_preview")
    }

    /**
     * Only thinking blocks give text, so content and thinking previews of one block never both
     * apply.
     */
    private fun thinkingPreview(block: JsonValue.Object?): String {
        if (block == null) return ""
        return if (block.textAny("type") == "thinking") block.textOrEmpty("text") else ""
    }

    /**
     * Common text fields are tried first, then the block or delta value is flattened.
     */
    private fun extractVisibleText(payload: JsonValue.Object?): String {
        if (payload == null) return ""
        return payload.fields("text", "message", "content", "body")
            .ifBlank { flattenText(payload.value["block"] ?: payload.value["delta"]) }
    }

    /**
     * Arrays are flattened element by element, joined by newlines and trimmed; other values give
     * an empty string.
     */
    private fun flattenText(value: JsonValue?): String = when (value) {
        is JsonValue.Text -> value.value
        is JsonValue.Object -> value.textAny("text", "content", "output")
        is JsonValue.Array -> value.value.joinToString("\n") { flattenText(it) }.trim()
        else -> ""
    }

    /** Returns the value as an object, parsing it first when it is JSON text. */
    private fun unwrapObject(value: JsonValue?): JsonValue.Object? {
        // An object is returned as is; text is parsed, and a parse failure or non-object result
        // gives null.
        value?.asObject()?.let { return it }
        val text = value?.asText() ?: return null
        return runCatching { JsonValue.parse(text).asObject() }.getOrNull()
    }

    /**
     * Entries without a sequence or kind give null. A missing payload makes the whole raw entry
     * serve as the payload.
     */
    private fun parseRemoteEvent(raw: JsonValue): RemoteEvent? {
        val object_ = raw.asObject() ?: return null
        val sequence = object_.longOrNull("sequence") ?: return null
        val kind = object_.textAny("kind", "event_kind", "eventKind")
        if (kind.isBlank()) return null
        return RemoteEvent(sequence, kind, object_.value["payload"] ?: raw)
    }

    /**
     * Matching ignores case, and any unlisted value maps to Quiet.
     */
    private fun toneFrom(raw: String): TimelineTone = when (raw.lowercase()) {
        "running", "live", "inprogress" -> TimelineTone.Live
        "stop", "error", "failed" -> TimelineTone.Stop
        "hold", "pending" -> TimelineTone.Hold
        else -> TimelineTone.Quiet
    }

    /**
     * Matching ignores case; unlisted statuses, including a blank one, map to Pending.
     */
    private fun parsePlanTaskStatus(raw: String): PlanTask.Status = when (raw.lowercase()) {
        "inprogress", "running", "in_progress" -> PlanTask.Status.Running
        "completed", "done" -> PlanTask.Status.Completed
        else -> PlanTask.Status.Pending
    }

    /**
     * Known status spellings map to fixed display labels; any other status is returned unchanged.
     */
    private fun statusLabel(status: String): String = when (status.lowercase()) {
        "completed", "success", "complete" -> "已完成"
        "failed", "error" -> "失败"
        "running", "inprogress", "in_progress" -> "进行中"
        "pending" -> "等待"
        else -> status
    }

    /**
     * A null receiver yields an empty string instead of throwing.
     */
    private fun JsonValue.Object?.fields(vararg keys: String): String = this?.textAny(*keys) ?: ""

    /**
     * Returns an empty string for a null receiver or a missing key.
     */
    private fun JsonValue.Object?.textOrEmpty(key: String): String = this?.textOrNull(key) ?: ""

    /**
     * Returns null when the receiver, the outer object or the inner text is missing.
     */
    private fun JsonValue.Object?.nestedText(outer: String, inner: String): String? =
        this?.objOrNull(outer)?.textOrNull(inner)
}
