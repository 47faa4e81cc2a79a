package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue

/**
 * Pull a meaningful summary out of a tool call's arguments — a target for the
 * header plus a few detail lines.
 */
object ToolInput {

    data class ParsedToolInput(
        val target: String,
        val detail: List<String>,
        val raw: String?,
        /**
         * Edit pairs when the tool is a file edit / write: a single edit
         * (old_string/new_string), a multi-edit batch (`edits[]`), or a whole-file
         * write (content). Empty when there's nothing to draw as a diff.
         */
        val edits: List<ToolEdit>,
        /**
         * Synthesized [FormQuestion]s when the tool call is a question prompt —
         * either a `questions` array or the plain `question` / `options` shape.
         * Empty when the call has no usable question shape.
         */
        val questions: List<FormQuestion>,
    )

    private val pathKeys = listOf(
        "file_path", "filepath", "path", "target_file", "file", "filename",
        "notebook_path", "uri", "source", "destination",
    )

    private val queryKeys = listOf(
        "pattern", "query", "glob", "search", "regex", "url", "prompt", "description",
    )

    private val skipDetailKeys = (pathKeys + listOf(
        "content", "new_string", "old_string", "new_source", "edits", "patch",
        "diff", "text", "questions",
    )).toSet()

    fun parse(raw: JsonValue?): ParsedToolInput {
        when (raw) {
            null, is JsonValue.Null -> return ParsedToolInput("", emptyList(), null, emptyList(), emptyList())
            is JsonValue.Text -> {
                val s = raw.value.trim()
                // A string that looks like JSON is parsed and summarized as that value instead.
                val looksJson = s.startsWith("{") || s.startsWith("[")
                if (looksJson) {
                    val parsed = runCatching { JsonValue.parse(s) }.getOrNull()
                    // Only a non-text result is re-parsed, so parsing can never recurse on the
                    // same string. A parsed array lands in the fallback branch and yields an empty
                    // summary.
                    if (parsed != null && parsed !is JsonValue.Text) {
                        return parse(parsed)
                    }
                }
                val lines = s.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.take(4)
                    .map { l -> if (l.length > 80) l.take(80) + "…" else l }.toList()
                return ParsedToolInput(cleanTarget(s), lines, s, emptyList(), emptyList())
            }
            is JsonValue.Object -> { /* handled below */ }
            else -> return ParsedToolInput("", emptyList(), null, emptyList(), emptyList())
        }

        /**
         * Every other branch has already returned, so only an object reaches this point.
         */
        val dict = (raw as JsonValue.Object).value
        var target = ""
        /**
         * The target comes from the first non-blank key, in order: path keys, then command keys,
         * then query keys. Blank values fall through to the next key.
         */
        for (k in pathKeys) {
            val v = dict[k]?.asText()?.takeIf { it.isNotBlank() } ?: continue
            target = cleanPath(v)
            break
        }
        if (target.isEmpty()) {
            for (k in listOf("command", "cmd", "script")) {
                val v = dict[k]?.asText()?.takeIf { it.isNotBlank() } ?: continue
                target = cleanCommand(v)
                break
            }
        }
        if (target.isEmpty() && dict["question"]?.asText()?.isNotBlank() != true) {
            for (k in queryKeys) {
                val v = dict[k]?.asText()?.takeIf { it.isNotBlank() } ?: continue
                target = cleanTarget(v)
                break
            }
        }

        val detail = mutableListOf<String>()
        /**
         * Sorting keeps the detail lines in a stable order regardless of the map's key order.
         */
        for (key in dict.keys.sorted()) {
            // skipDetailKeys holds lowercase names, so "File_Path" is skipped like "file_path".
            if (key.lowercase() in skipDetailKeys) continue
            val value = dict[key] ?: continue
            val scalar = scalarSummary(value) ?: continue
            if (scalar.isEmpty()) continue
            // A value identical to the header target would only repeat it, so it is dropped.
            if (scalar == target) continue
            detail.add("$key: $scalar")
            // At most four detail lines are kept.
            if (detail.size >= 4) break
        }

        val edits = extractEdits(dict)
        val questions = extractQuestions(dict)
        // For pure question forms the "target" is empty (no path/command), but the
        // collapsed row should still read like a question — pull the first prompt.
        if (target.isEmpty() && questions.isNotEmpty()) {
            // The header is preferred over the title, e.g. a short "Deploy" tag over the full
            // question text.
            target = questions.first().header ?: questions.first().title
        }

        // `raw` is the re-encoded argument object.
        return ParsedToolInput(target, detail, raw.encode(), edits, questions)
    }

    /**
     * Pull a synthesized question form out of a tool call's arguments, either from a
     * `questions` array or from the plain shape where the top-level object carries a
     * `question` text plus optional `options` array plus optional `header` and
     * `description`. Multi-select is read from `multi_select` or `multiSelect`,
     * otherwise it defaults to single-select.
     */
    private fun extractQuestions(dict: Map<String, JsonValue>): List<FormQuestion> {
        // A `questions` array, parsed through QuestionForm.
        dict["questions"]?.asArray()?.value?.takeIf { it.isNotEmpty() }?.let { arr ->
            val synthetic = JsonValue.Object(mapOf("x-dimo-questions" to JsonValue.Array(arr)))
            // If the array yields no usable questions, the plain question/options shape is tried
            // next.
            QuestionForm.parseQuestions(synthetic).takeIf { it.isNotEmpty() }?.let { return it }
        }

        // Plain question / options shape.
        val question = dict["question"]?.asText()?.trim().orEmpty()
        // Options without question text produce no form.
        if (question.isEmpty()) return emptyList()
        val optionsJson = dict["options"]?.asArray()?.value ?: emptyList()
        val choices = optionsJson.mapNotNull { value ->
            when (value) {
                is JsonValue.Text -> {
                    val (label, recommended) = QuestionForm.stripRecommendedPrefix(value.value)
                    QuestionChoice(label, label, recommended = recommended)
                }
                is JsonValue.Object -> {
                    val rawLabel = value.textAny("label", "title", "value")
                        .takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null
                    val (label, stripped) = QuestionForm.stripRecommendedPrefix(rawLabel)
                    // An explicit "value" wins. Otherwise the value is the label with its
                    // recommended prefix already stripped.
                    val optValue = value.textAny("value").takeIf { it.isNotBlank() } ?: label
                    QuestionChoice(
                        optValue,
                        label,
                        value.textOrNull("description"),
                        value.boolOrNull("recommended") == true || stripped,
                    )
                }
                else -> null
            }
        }
        val header = dict["header"]?.asText()
        val description = dict["description"]?.asText()
        // When both spellings are present, multi_select wins.
        val multiSelect = dict["multi_select"]?.asBool() ?: dict["multiSelect"]?.asBool() ?: false
        return listOf(
            FormQuestion(
                "q_0",
                header,
                question,
                description,
                choices,
                multiSelect,
            ),
        )
    }

    /** Pull file-edit pairs out of a tool call's arguments, matching common
     * tool input schemas. Returns an empty list when there's no obvious edit shape. */
    private fun extractEdits(dict: Map<String, JsonValue>): List<ToolEdit> {
        var path = ""
        for (k in pathKeys) {
            val v = dict[k]?.asText()?.takeIf { it.isNotBlank() } ?: continue
            path = v
            break
        }
        // Without a path nothing is drawn as a diff, even if old/new strings exist.
        if (path.isEmpty()) return emptyList()

        // Single-edit shape: old_string + new_string at top level.
        val single = dict["old_string"]?.asText()
            ?: dict["old_text"]?.asText()
            ?: dict["oldText"]?.asText()
        val singleNew = dict["new_string"]?.asText()
            ?: dict["new_text"]?.asText()
            ?: dict["newText"]?.asText()
        // A single edit takes priority over content and edits[]. A missing side becomes "", so
        // new_string alone reads as a pure insertion.
        if (single != null || singleNew != null) {
            return listOf(ToolEdit(path, single.orEmpty(), singleNew.orEmpty()))
        }

        // Whole-file write shape: content / new_source / file_text.
        val newContent = dict["content"]?.asText()
            ?: dict["new_source"]?.asText()
            ?: dict["file_text"]?.asText()
        // Empty content is not treated as a write, so the multi-edit shape is still checked.
        if (!newContent.isNullOrEmpty()) return listOf(ToolEdit(path, "", newContent))

        // Multi-edit shape: edits: [{old_string, new_string}, {…}].
        val multi = dict["edits"]?.asArray()?.value ?: return emptyList()
        return multi.mapNotNull { e ->
            val o = e.asObject()?.value ?: return@mapNotNull null
            val oldS = o["old_string"]?.asText()
                ?: o["old_text"]?.asText()
                ?: o["oldText"]?.asText()
                ?: ""
            val newS = o["new_string"]?.asText()
                ?: o["new_text"]?.asText()
                ?: o["newText"]?.asText()
                ?: ""
            // Entries with both sides empty, or that aren't objects, are dropped.
            if (oldS.isEmpty() && newS.isEmpty()) null
            else ToolEdit(path, oldS, newS)
        }
    }

    /**
     * Humanize a raw tool name + its best-effort `target` into a tight row label.
     * When the raw label just echoes the target the row already shows, the part
     * before it reads cleaner on its own. Other names pass through verbatim.
     */
    fun label(name: String, target: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "Tool"
        // The name ends with the row's own target: keep only what comes before it.
        if (target.isNotEmpty() && trimmed.endsWith(target) && trimmed.length > target.length) {
            val head = trimmed.dropLast(target.length).trim()
            if (head.isNotEmpty()) return head
        }
        // Otherwise split off the first word; when the rest looks like a path or an
        // argument, or is the target itself, the first word alone is the label.
        val parts = trimmed.split(Regex("\\s+"), limit = 2)
        if (parts.size == 2) {
            val (head, tail) = parts
            // "Read notes.txt" gives "Read", while "Bash ls -la" has no '/' or '.' and is returned
            // whole.
            if ("/" in tail || "." in tail || tail == target) return head
        }
        return trimmed
    }

    private fun cleanPath(raw: String): String {
        val path = raw.trim()
        val parts = path.split('/').filter { it.isNotEmpty() }
        return when {
            // Only the last two segments are kept: "/a/b/src/Main.kt" gives "src/Main.kt". A
            // string of only slashes such as "/" is returned as-is.
            parts.size >= 2 -> parts.takeLast(2).joinToString("/")
            parts.size == 1 -> parts[0]
            else -> path
        }
    }

    private fun cleanCommand(raw: String): String {
        val first = raw.lineSequence().firstOrNull()?.trim() ?: ""
        // Only the first line is kept, capped at 56 characters plus an ellipsis.
        return if (first.length > 56) first.take(56) + "…" else first
    }

    private fun cleanTarget(raw: String): String {
        val first = raw.lineSequence().firstOrNull()?.trim() ?: ""
        if ("/" in first && !first.contains(" ")) return cleanPath(first)
        return if (first.length > 48) first.take(48) + "…" else first
    }

    private fun scalarSummary(value: JsonValue): String? = when (value) {
        is JsonValue.Text -> value.value.trim().let { s ->
            if (s.isNotEmpty()) (if (s.length > 60) s.take(60) + "…" else s) else null
        }
        is JsonValue.Number -> value.value.let {
            // Whole numbers print without a fraction, so 3.0 gives "3" and 2.5 stays "2.5". Whole
            // values outside Long range saturate in toLong.
            if (it % 1.0 == 0.0) it.toLong().toString() else it.toString()
        }
        is JsonValue.Bool -> if (value.value) "true" else "false"
        is JsonValue.Array -> if (value.value.isNotEmpty()) "${value.value.size} items" else null
        is JsonValue.Object, is JsonValue.Null -> null
    }
}
