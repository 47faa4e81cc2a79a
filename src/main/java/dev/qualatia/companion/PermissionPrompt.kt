/*
 * Turns a loosely shaped JSON permission request into a normalized prompt, then offers display and
 * decision helpers over it. The parser first unwraps optional event and request wrappers. It then
 * finds a details object under several spellings and pulls options, command, heading, subtitle,
 * content blocks and file paths from it in fixed fallback orders. The instance getters derive a
 * category and a visible heading and subtitle, and pick the option to send back for an allow or
 * reject decision. Parsing always yields at least one option, so the allow resolver returns null
 * only for a prompt built directly with no options.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue

data class PermissionPrompt(
    val id: String,
    val toolName: String,
    val kind: String? = null,
    val heading: String? = null,
    val subtitle: String? = null,
    val command: String? = null,
    val textBlocks: List<String> = emptyList(),
    val diffs: List<PermissionDiffPreview> = emptyList(),
    val locations: List<String> = emptyList(),
    val options: List<PermissionOption> = emptyList(),
) {
    companion object {
        /**
         * Returns null when the payload is null, when asObject gives no object, or when none of
         * the three id keys holds non-blank text. Any other input yields a prompt, with defaults
         * filling the gaps.
         */
        fun from(payload: JsonValue?): PermissionPrompt? {
            var root = payload?.let { asObject(it) } ?: return null
            // Each unwrap keeps the current object when the key is absent, so
            // {"event":{"request":{...}}}, {"request":{...}} and a bare request all reach the same
            // root.
            root = objOrNull(root, "event") ?: root
            root = objOrNull(root, "request") ?: root

            val id = textAny(root, "permission_id", "permissionId", "id")
            if (id.isBlank()) return null

            // Even after unwrapping, a further nested request is looked up; without one, root also
            // serves as the request.
            val request = objOrNull(root, "request") ?: root
            // Six places are tried in order, request before root and details before either
            // tool_call spelling. The first object found wins, even if a later one holds more
            // data.
            val details = objOrNull(request, "details")
                ?: objOrNull(root, "details")
                ?: objOrNull(request, "tool_call")
                ?: objOrNull(request, "toolCall")
                ?: objOrNull(root, "tool_call")
                ?: objOrNull(root, "toolCall")
            // fields falls back to details itself, so flat details objects work the same as ones
            // wrapped in fields.
            val fields = details?.let { objOrNull(it, "fields") } ?: details
            val raw = fields?.let { objOrNull(it, "rawInput") ?: objOrNull(it, "raw_input") }
                ?: details?.let { objOrNull(it, "rawInput") ?: objOrNull(it, "raw_input") }

            // An empty options array on the request still falls back to the root's options
            val optionsArray = arrOrNull(request, "options").orEmpty().ifEmpty { arrOrNull(root, "options").orEmpty() }
            val options = optionsArray.mapNotNull { item ->
                val option = asObject(item) ?: return@mapNotNull null
                // Options without an id are dropped, and a missing label reuses the id.
                val optionId = textAny(option, "option_id", "optionId", "id").ifBlank { return@mapNotNull null }
                val label = textAny(option, "label", "name").ifBlank { optionId }
                // A missing kind is guessed from the id and label text. Reject words win over
                // always, and always over session, so "Always deny" becomes reject_once and "Allow
                // for session" becomes allow_for_session.
                val rawKind = textAny(option, "kind").ifBlank {
                    val hint = "${optionId} ${label}".lowercase()
                    when {
                        "reject" in hint || "deny" in hint || "拒绝" in hint -> "reject_once"
                        "always" in hint || "始终" in hint -> "allow_always"
                        "session" in hint || "会话" in hint -> "allow_for_session"
                        else -> "allow_once"
                    }
                }
                PermissionOption(id = optionId, label = label, kind = rawKind)
            }.ifEmpty {
                listOf(
                    PermissionOption(id = "allow_once", label = "允许", kind = "allow_once"),
                    PermissionOption(id = "reject_once", label = "拒绝", kind = "reject_once"),
                )
            }

            val reason = textAny(request, "title", "reason").trim().takeIf { it.isNotEmpty() }
                ?: textAny(root, "title", "reason").trim().takeIf { it.isNotEmpty() }
            val fallbackTitle = reason ?: "权限请求"

            // Command keys are read from raw input when present, else from fields, else from the
            // request, and each key also falls back to the request itself.
            val commandSource = (raw ?: fields ?: request)
            var command: String? = null
            // The first key giving non-empty text wins, so command beats cmd and cmd beats script.
            for (key in listOf("command", "cmd", "script")) {
                val block = commandSource.value[key] ?: request.value[key]
                val next: String = when {
                    block is JsonValue.Text -> block.value.trim()
                    // Array commands are joined with single spaces, so ["git","status"] becomes
                    // "git status"; elements for which asText returns null are skipped.
                    block is JsonValue.Array -> block.value.mapNotNull { asText(it) }.joinToString(" ").trim()
                    else -> ""
                }
                if (next.isNotEmpty()) {
                    command = next
                    break
                }
            }

            // Agent-specific metadata that may carry a better heading
            val meta = details?.let { objOrNull(it, "_meta") } ?: fields?.let { objOrNull(it, "_meta") }
            val claudeMeta = meta?.let { objOrNull(it, "claudeCode") }
            val air = meta?.let { objOrNull(it, "jetbrains") }?.let { objOrNull(it, "air") }

            // Heading priority is the agent title in the _meta object, then the air commandTitle,
            // then a permission title from meta or air.
            var heading = claudeMeta?.let { textOrNull(it, "title") }?.trim()?.takeIf { it.isNotEmpty() }
                ?: air?.let { textOrNull(it, "commandTitle") }?.trim()?.takeIf { it.isNotEmpty() }
            if (heading == null) {
                val permission = meta?.let { objOrNull(it, "permission") }
                    ?: air?.let { objOrNull(it, "permission") }
                heading = permission?.let { textOrNull(it, "title") }?.trim()?.takeIf { it.isNotEmpty() }
            }
            // A heading that only repeats the command is swapped for a raw-input label that
            // differs from it. If no such label exists, it becomes null, which opens the subtitle
            // search below.
            if (heading != null && command != null && heading == command) {
                heading = extractShellCommandLabel(raw, command)
            }

            var subtitle: String? = null
            // The subtitle is filled only when no heading was found. Reason outranks the fields
            // title, the details title, and the request description, prompt or message.
            if (heading == null) {
                subtitle = reason
                    ?: fields?.let { textOrNull(it, "title") }?.trim()?.takeIf { it.isNotEmpty() }
                    ?: details?.let { textOrNull(it, "title") }?.trim()?.takeIf { it.isNotEmpty() }
                    ?: textAny(request, "description", "prompt", "message").trim().takeIf { it.isNotEmpty() }
                // As with the heading, a subtitle equal to the command, or no subtitle at all, is
                // replaced by the raw-input label; this may still leave it null.
                if (subtitle != null && command != null && subtitle == command) {
                    subtitle = extractShellCommandLabel(raw, command)
                } else if (subtitle == null) {
                    subtitle = extractShellCommandLabel(raw, command)
                }
            }

            val textBlocks = arrayListOf<String>()
            val fileDiffs = arrayListOf<PermissionDiffPreview>()
            // Entries of type diff become diff previews, with "(file)" for a missing path and
            // empty old text when absent. Other entries add their trimmed text, read directly or
            // from a nested content object, and empty text is dropped.
            val detailArray = fields?.let { arrOrNull(it, "content") } ?: emptyList()
            for (item in detailArray) {
                val detail = asObject(item) ?: continue
                if (textAny(detail, "type") == "diff") {
                    val pathText = textAny(detail, "path").ifBlank { "(file)" }
                    fileDiffs += PermissionDiffPreview(
                        path = pathText,
                        oldText = textOrNull(detail, "old_text") ?: textOrNull(detail, "oldText") ?: "",
                        newText = textAny(detail, "new_text", "newText"),
                    )
                    continue
                }
                val text = (textOrNull(detail, "text") ?: objOrNull(detail, "content")?.let { textOrNull(it, "text") })
                    ?.trim()
                    .orEmpty()
                if (text.isNotEmpty()) {
                    textBlocks += text
                }
            }

            // The linked set drops duplicate paths gathered from locations and from raw-input
            // keys. The final sort means insertion order is not kept.
            val paths = linkedSetOf<String>()
            val locations = fields?.let { arrOrNull(it, "locations") } ?: emptyList()
            for (item in locations) {
                val location = asObject(item) ?: continue
                val path = textAny(location, "path").trim()
                if (path.isNotBlank()) paths += path
            }
            for (key in listOf("file_path", "filePath", "path", "notebook_path", "url")) {
                val value = raw?.let { textOrNull(it, key) }?.trim().orEmpty()
                if (value.isNotBlank()) paths += value
            }

            // The command is cleared whenever diffs or text blocks exist, so category no longer
            // reaches Terminal through its command check. toolName falls back to the reason or the
            // generic request text.
            return PermissionPrompt(
                id = id,
                toolName = textAny(request, "tool_name", "toolName").ifBlank { fallbackTitle },
                kind = fields?.let { textOrNull(it, "kind") }?.trim()?.takeIf { it.isNotEmpty() },
                heading = heading,
                subtitle = subtitle,
                command = if (fileDiffs.isNotEmpty() || textBlocks.isNotEmpty()) null else command,
                textBlocks = textBlocks,
                diffs = fileDiffs,
                locations = paths.sorted(),
                options = options,
            )
        }

        /**
         * Returns the first of description, title and summary that is non-empty and differs from
         * the command. Returns null when none qualifies or obj is null.
         */
        private fun extractShellCommandLabel(obj: JsonValue.Object?, command: String?): String? {
            if (obj == null) return null
            for (key in listOf("description", "title", "summary")) {
                val text = textOrNull(obj, key)?.trim()
                if (!text.isNullOrEmpty() && text != command) {
                    return text
                }
            }
            return null
        }
    }

    /**
     * Branches are checked in order and the first match wins. A hint of "file_exec" is Terminal
     * despite containing file, and any non-null command forces Terminal. Diffs or locations give
     * File only when no terminal word matched.
     */
    val category: PermissionCategory
        get() {
            val hint = (kind ?: toolName).lowercase()
            return when {
                hint.contains("bash") || hint.contains("exec") || hint.contains("command") ||
                    hint.contains("shell") || hint.contains("terminal") || command != null ->
                    PermissionCategory.Terminal
                hint.contains("edit") || hint.contains("write") || hint.contains("read") ||
                    hint.contains("file") || diffs.isNotEmpty() || locations.isNotEmpty() ->
                    PermissionCategory.File
                hint.contains("fetch") || hint.contains("web") || hint.contains("http") ||
                    hint.contains("search") ->
                    PermissionCategory.Web
                else -> PermissionCategory.Tool
            }
        }

    /**
     * Falls through from heading to toolName to a fixed text asking for permission confirmation.
     * The word "tool" in any case, and for toolName the unknown-tool text, are skipped as
     * uninformative.
     */
    val displayHeading: String
        get() {
            heading?.trim()?.takeIf { it.isNotEmpty() && it.lowercase() != "tool" }?.let { return it }
            toolName.trim().takeIf { it.isNotEmpty() && it != "未知工具" && it.lowercase() != "tool" }?.let { return it }
            return "需要权限确认"
        }

    /**
     * The subtitle is hidden when blank or equal to the heading actually shown, which may be the
     * toolName fallback.
     */
    val displaySubtitle: String?
        get() {
            val next = subtitle?.trim().orEmpty()
            return if (next.isEmpty() || next == displayHeading) null else next
        }

    /**
     * The scope's preferred kinds are tried in their order against lowercased option kinds, so
     * only lowercase entries can match. Next comes any allow-prefixed kind, then the first option,
     * which may be a reject option.
     */
    fun resolveAllowOption(scope: PermissionAllowScope): PermissionOption? {
        scope.preferredKinds.firstNotNullOfOrNull { kind ->
            options.find { it.kind.lowercase() == kind }
        }?.let { return it }
        return options.find { it.kind.lowercase().startsWith("allow") }
            ?: options.firstOrNull()
    }

    /**
     * Matches kinds starting with reject or deny, or exactly cancel, ignoring case. Options made
     * up only of allow_once and allow_always give null.
     */
    val rejectOption: PermissionOption?
        get() = options.find { option ->
            val kind = option.kind.lowercase()
            kind.startsWith("reject") || kind.startsWith("deny") || kind == "cancel"
        }
}
