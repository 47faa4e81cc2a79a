/*
 * Turns agent status strings, session mode and config options, and agent IDs into short display
 * text and asset names. Before matching, lifecycle and authentication strings are lowercased and
 * dashes become underscores, and an authentication state showing a missing login overrides the
 * lifecycle. Config options are classified by substring tests on their combined category, key and
 * label, with fast and effort taking precedence over model and mode. Agent IDs pass through
 * normalizeAgentKey first, so asset and name lookups share one set of canonical keys.
 */
package dev.qualatia.companion

internal fun agentAvailabilityLabel(lifecycle: String, authentication: String = ""): String? {
    val authKey = authentication.lowercase().replace('-', '_')
    // Authentication is checked before lifecycle, so lifecycle "ready" with authentication
    // "not-logged-in" still yields 未登录.
    if (authKey == "not_logged_in") return "未登录"
    if (authKey == "multiple_unknown") return "状态未知"
    // A blank lifecycle and an unrecognised one both give null, so callers show no label rather
    // than a raw string.
    return when (lifecycle.lowercase().replace('-', '_')) {
        "ready" -> "可用"
        "repairing", "installing", "updating", "queued" -> "处理中"
        "needs_auth" -> "未登录"
        "needs_config" -> "需配置"
        "needs_repair" -> "需修复"
        "retired" -> "已停用"
        "platform_unsupported" -> "不支持"
        "uninstalled" -> "未安装"
        "" -> null
        else -> null
    }
}

/**
 * Usable needs the ready flag, no missing-login authentication, and a lifecycle that is blank or
 * "ready"; ready=true with lifecycle "installing" gives false.
 */
internal fun agentIsUsable(ready: Boolean, lifecycle: String = "", authentication: String = ""): Boolean {
    if (!ready) return false
    val authKey = authentication.lowercase().replace('-', '_')
    if (authKey == "not_logged_in" || authKey == "multiple_unknown") return false
    val lifecycleKey = lifecycle.lowercase().replace('-', '_')
    return lifecycleKey.isEmpty() || lifecycleKey == "ready"
}

internal fun configOptionCurrentLabel(option: SessionConfigOption, selected: String = option.value): String {
    // A blank selection falls back to the option's stored value. The label is then the matching
    // choice's label, else the raw value, else the first choice's label, else an empty string;
    // value "x" with no matching choice returns "x".
    val currentValue = selected.ifBlank { option.value }
    option.choices.firstOrNull { it.value == currentValue }?.label?.let { return it }
    if (currentValue.isNotBlank()) return currentValue
    return option.choices.firstOrNull()?.label.orEmpty()
}

// Replaces the session's modes and config with the create-time values. Options keep their
// order and labels; an explicit selection overrides the option's own value.
internal fun applyCreateTimeSessionConfig(
    session: TimelineSession,
    modes: List<SessionMode>,
    currentModeId: String,
    options: List<SessionConfigOption>,
    selected: Map<String, String> = emptyMap()
) {
    // An empty list keeps the session's existing modes, and a blank ID keeps the current mode, so
    // partial create-time data does not wipe earlier state.
    if (modes.isNotEmpty()) {
        session.sessionModes.clear()
        session.sessionModes.addAll(modes)
    }
    if (currentModeId.isNotBlank()) session.currentModeId = currentModeId
    // With no options, the existing config is left untouched.
    if (options.isEmpty()) return
    session.sessionConfig.clear()
    session.sessionConfig.addAll(options.map { option ->
        val chosen = selected[option.key].orEmpty().ifBlank { option.value }
        option.copy(value = chosen)
    })
}

internal fun compactSessionConfigSummary(
    modes: List<SessionMode>,
    currentModeId: String,
    options: List<SessionConfigOption>
): String {
    val parts = mutableListOf<String>()

    // When no mode has this ID, the raw ID itself is shown.
    val modeName = modes.firstOrNull { it.id == currentModeId }?.label ?: currentModeId
    // Names such as "Default" or "auto-mode" are not covered by isGenericMode, but "Default" and
    // "auto" are, and those add nothing to the summary.
    if (modeName.isNotBlank() && !isGenericMode(modeName)) parts += modeName

    // The sort is stable, so options with equal priority keep their input order. Mode options are
    // skipped because the mode name was already added above.
    options.sortedWith(compareBy<SessionConfigOption> { optionPriority(it) }).forEach { option ->
        if (isModeOption(option)) return@forEach
        // This uses the same fallback chain as configOptionCurrentLabel. An option with no value
        // and no choices adds nothing.
        val currentLabel = option.choices.firstOrNull { it.value == option.value }?.label
            ?: option.value.takeIf { it.isNotBlank() }
            ?: option.choices.firstOrNull()?.label
            ?: return@forEach
        val compactLabel = when {
            isEffortOption(option) -> effortShort(option.value, currentLabel)
            isModelOption(option) -> compactModelLabel(currentLabel)
            // A fast option that is off is left out entirely; one that is on always shows as
            // "Fast", whatever its label.
            isFastOption(option) && !isFastOn(option) -> return@forEach
            isFastOption(option) -> "Fast"
            else -> compactChoiceLabel(currentLabel)
        }
        if (compactLabel.isNotBlank()) parts += compactLabel
    }

    // Duplicate parts, such as a mode name equal to a choice label, appear once.
    return parts.distinct().joinToString(" · ")
}

internal fun effortShort(value: String, fallback: String): String {
    // The first CJK level word in the fallback is kept for use when no English level word is
    // found.
    val zhPrefix = Regex("极高|超高|高|中|低").find(fallback)?.value
    // Only the letters a to z survive, so "x-high" becomes "xhigh". The tests run in order because
    // later words are substrings of earlier ones: "xhigh" contains "high", and "maximum" must
    // match before "min". For example, value "medium" with fallback "Medium" gives key
    // "mediummedium", which yields "Med".
    val key = "$value $fallback".lowercase().replace(Regex("[^a-z]"), "")
    return when {
        key.contains(Regex("ultra|maximum|max|ultrathink")) -> "Max"
        key.contains(Regex("xhigh|extrahigh|veryhigh")) -> "XHigh"
        key.contains("high") -> "High"
        key.contains(Regex("medium|med|mid")) -> "Med"
        key.contains(Regex("minimal|min|low")) -> "Low"
        else -> zhPrefix ?: compactChoiceLabel(fallback.ifBlank { value })
    }
}

/**
 * A trailing "model" and then every space are removed, so "Sonnet 4 Model" becomes "Sonnet4".
 */
internal fun compactModelLabel(label: String): String =
    label.replace(Regex("(?i)\\s*model$"), "").replace(" ", "").trim()

/**
 * One trailing word is stripped, so "High Effort" becomes "High".
 */
internal fun compactChoiceLabel(label: String): String =
    label.replace(Regex("(?i)\\s*(effort|mode|level)$"), "").trim()

/**
 * These ranks order the summary as model, effort, fast, then everything else; modes are ranked
 * first but skipped there.
 */
internal fun optionPriority(option: SessionConfigOption): Int = when {
    isModeOption(option) -> 0
    isModelOption(option) -> 10
    isEffortOption(option) -> 20
    isFastOption(option) -> 30
    else -> 40
}

internal fun isEffortOption(option: SessionConfigOption): Boolean {
    val identity = optionIdentity(option)
    return identity.contains("thought") || identity.contains("effort") || identity.contains("reason") ||
        identity.contains("推理")
}

internal fun isModelOption(option: SessionConfigOption): Boolean {
    val identity = optionIdentity(option)
    // An identity containing "model" still counts as effort or fast first; for example, the key
    // "model_reasoning_effort" is an effort option.
    return identity.contains("model") && !isFastOption(option) && !isEffortOption(option)
}

internal fun isModeOption(option: SessionConfigOption): Boolean {
    if (isModelOption(option) || isFastOption(option) || isEffortOption(option)) return false
    // "mode" must be a whole whitespace-separated word, so key "session_mode" alone does not
    // match, while category "mode" does.
    return optionIdentity(option).split(Regex("\\s+")).contains("mode")
}

internal fun isFastOption(option: SessionConfigOption): Boolean =
    optionIdentity(option).contains("fast")

internal fun isFastOn(option: SessionConfigOption): Boolean =
    option.value.lowercase().let { it == "on" || it == "true" || it == "1" }

private fun optionIdentity(option: SessionConfigOption): String =
    "${option.category} ${option.key} ${option.label}".lowercase()

private fun isGenericMode(name: String): Boolean {
    // Spaces, underscores and dashes are removed, so "Auto_Mode" becomes "automode" and is not
    // treated as generic.
    val key = name.lowercase().replace(Regex("[\\s_-]"), "")
    return key == "agent" || key == "default" || key == "normal" || key == "auto" || key == "manual"
}

// ── Agent asset resolution ─────────────────────────────────────────────────────

/**
 * Resolve the bundled SVG asset filename for an agent ID (normalized via normalizeAgentKey).
 * Returns null if no bundled asset exists.
 */
internal fun bundledAgentAsset(agentId: String, dark: Boolean): String? {
    val key = normalizeAgentKey(agentId)
    // Keys without a bundled file, including any unknown agent, give null.
    return when (key) {
        "claude_code"       -> if (dark) "claude-dark.svg" else "claude-light.svg"
        "auggie"            -> if (dark) "auggie-dark.svg" else "auggie-light.svg"
        "cursor"            -> if (dark) "cursor-dark.svg" else "cursor-light.svg"
        "gemini"            -> if (dark) "gemini-dark.svg" else "gemini-light.svg"
        "hermes"            -> if (dark) "hermes-dark.svg" else "hermes-light.svg"
        "codebuddy"         -> if (dark) "codebuddy-dark.svg" else "codebuddy-light.svg"
        "kimi_code", "kimi" -> if (dark) "kimi-code-dark.svg" else "kimi-code-light.svg"
        "openclaw"          -> if (dark) "openclaw-dark.svg" else "openclaw-light.svg"
        "opencode"          -> if (dark) "opencode-dark.svg" else "opencode-light.svg"
        "pi"                -> if (dark) "pi-dark.svg" else "pi-light.svg"
        "omp"               -> if (dark) "omp-dark.svg" else "omp-light.svg"
        "grok"              -> if (dark) "grok-dark.svg" else "grok-light.svg"
        "kiro"              -> if (dark) "kiro-dark.svg" else "kiro-light.svg"
        "trae"              -> if (dark) "trae-dark.svg" else "trae-light.svg"
        "mimo_code"         -> if (dark) "mimo-code-dark.svg" else "mimo-code-light.svg"
        "cline"             -> if (dark) "cline-dark.svg" else "cline-light.svg"
        "codex"             -> if (dark) "codex-dark.svg" else "codex-light.svg"
        "qoder"             -> if (dark) "qoder-dark.svg" else "qoder-light.svg"
        "zcode"             -> if (dark) "zcode-dark.svg" else "zcode-light.svg"
        "antigravity"       -> if (dark) "antigravity-dark.svg" else "antigravity-light.svg"
        "deepseek_harness"  -> if (dark) "deepseek-harness-dark.svg" else "deepseek-harness-light.svg"
        "command_code"      -> if (dark) "command-code-dark.svg" else "command-code-light.svg"
        else                -> null
    }
}

/**
 * Normalize agent ID / session prefix to canonical snake_case key.
 * Handles dash variants, display names, and legacy IDs through the priority algorithm.
 * Unknown input is returned trimmed, lowercased and in snake_case.
 */
internal fun normalizeAgentKey(agentId: String): String {
    // Spaces and dashes both become underscores, so "Oh My Pi" becomes "oh_my_pi".
    val k = agentId.trim().lowercase().replace('-', '_').replace(' ', '_')
    // The first matching branch wins, so order matters: "antigravity" is tested first and
    // "oh_my_pi" avoids the "pi" branch because that branch needs an exact match or a "pi_"
    // prefix.
    return when {
        k.contains("antigravity") -> "antigravity"
        k.contains("claude") || k.contains("sonnet") || k.contains("opus") || k.contains("haiku") -> "claude_code"
        // IDs starting with o1, o3 or o4 also map to codex.
        k.contains("codex") || k.contains("gpt") || k.startsWith("o1") || k.startsWith("o3") || k.startsWith("o4") -> "codex"
        k.contains("gemini") -> "gemini"
        k.contains("openclaw") -> "openclaw"
        k.contains("qoder") -> "qoder"
        k.contains("opencode") || k == "open_code" -> "opencode"
        k.contains("cline") -> "cline"
        k.contains("hermes") -> "hermes"
        k.contains("codebuddy") || k.contains("code_buddy") -> "codebuddy"
        k.contains("kimi") || k.contains("moonshot") -> "kimi_code"
        // Only "pi" itself or a "pi_" prefix matches, so other IDs that merely contain "pi" are
        // not caught.
        k == "pi" || k.startsWith("pi_") -> "pi"
        k.contains("grok") -> "grok"
        k.contains("cursor") -> "cursor"
        k.contains("deepseek") || k == "dsh" -> "deepseek_harness"
        k.contains("kiro") -> "kiro"
        k.contains("auggie") || k.contains("augment") -> "auggie"
        k.contains("trae") -> "trae"
        k.contains("command_code") || k == "commandcode" || k == "cmdc" -> "command_code"
        k.contains("zcode") -> "zcode"
        k == "omp" || k.contains("oh_my_pi") || k.contains("ohmypi") -> "omp"
        k.contains("mimo") -> "mimo_code"
        else -> k  // unknown agent: normalized snake_case key
    }
}

/**
 * Returns the catalog-provided name when available, otherwise the canonical display
 * name for a known agent ID, or the ID itself.
 */
internal fun agentDisplayName(agentId: String, catalogName: String = ""): String {
    // A non-blank catalog name always takes precedence over the built-in names.
    if (catalogName.isNotBlank()) return catalogName
    // For an unknown agent, the original agentId is returned rather than its normalized key.
    return when (normalizeAgentKey(agentId)) {
        "claude_code"      -> "Claude Code"
        "auggie"           -> "Auggie"
        "cursor"           -> "Cursor"
        "gemini"           -> "Gemini CLI"
        "hermes"           -> "Hermes Agent"
        "codebuddy"        -> "CodeBuddy"
        "kimi_code", "kimi" -> "Kimi Code"
        "openclaw"         -> "OpenClaw"
        "opencode"         -> "OpenCode"
        "pi"               -> "Pi"
        "omp"              -> "OMP"
        "grok"             -> "Grok"
        "kiro"             -> "Kiro CLI"
        "trae"             -> "TRAE CLI"
        "mimo_code"        -> "MiMo Code"
        "cline"            -> "Cline"
        "codex"            -> "Codex"
        "qoder"            -> "Qoder"
        "zcode"            -> "ZCode"
        "antigravity"      -> "Google Antigravity"
        "deepseek_harness" -> "DeepSeek Harness"
        "command_code"     -> "Command Code"
        else               -> agentId
    }
}
