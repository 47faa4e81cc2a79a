/*
 * Turns host-supplied JSON into the companion's agent catalog, session modes and config options,
 * and also provides timestamp parsing, a session recency check and a Map-to-JSON encoder.
 * parseCatalogAgents drives the catalog path through lenient helpers that try camelCase and
 * snake_case spellings in turn and accept nested data either as real objects and arrays or as
 * JSON-encoded strings. An optional management-bar payload can narrow which agents count as usable
 * and set their display order. The timestamp parser feeds the session recency extension, and
 * fallbackModelOptionForAgent returns a fixed model list chosen by substrings of the agent id.
 */
@file:JvmName("HostApiKt")

package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

/**
 * Matches space-separated date-time text with optional fractional seconds of 1 to 9 digits after a
 * literal dot; it carries no zone, so the caller applies UTC itself.
 */
private val SQLITE_UTC_FORMATTER = DateTimeFormatterBuilder()
    .appendPattern("yyyy-MM-dd HH:mm:ss")
    .optionalStart()
    .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
    .optionalEnd()
    .toFormatter()

/**
 * Tries the keys in order and returns the first non-null list from the single-key arrOrNull, even
 * if that list is empty, so later keys are not consulted; returns null only when every key misses.
 */
internal fun JsonValue.Object.arrOrNull(vararg keys: String): List<JsonValue>? = run {
                                                        keys.forEach { key ->
                                                            arrOrNull(key)?.let { return@run it }
                                                        }
                                                        null
                                                    }

/**
 * Each key's node is expanded by sessionConfigItems and every item goes through
 * EventFold.parseConfigOption, with items it rejects dropped. The first key that yields at least
 * one option wins; keys that are absent or yield nothing fall through, and the result is an empty
 * list when all do.
 */
private fun JsonValue.Object.parseJsonOptions(vararg keys: String): List<SessionConfigOption> = run {
                                                        keys.forEach { key ->
                                                            value[key]?.let { node ->
                                                                val opts = sessionConfigItems(node).mapNotNull { choice ->
                                                                    EventFold.parseConfigOption(choice)
                                                                }
                                                                if (opts.isNotEmpty()) return@run opts
                                                            }
                                                        }
                                                        emptyList()
                                                    }

/**
 * Follows the same first-non-empty-key rule as parseJsonOptions, but expands nodes with
 * sessionModeItems and parses items with parseSessionMode.
 */
private fun JsonValue.Object.parseJsonModes(vararg keys: String): List<SessionMode> = run {
                                                        keys.forEach { key ->
                                                            value[key]?.let { node ->
                                                                val modes = sessionModeItems(node).mapNotNull { item ->
                                                                    parseSessionMode(item)
                                                                }
                                                                if (modes.isNotEmpty()) return@run modes
                                                            }
                                                        }
                                                        emptyList()
                                                    }

/**
 * Fallback for agents with no top-level mode list: it searches the listed config containers in
 * order, accepting each as an object or a JSON string, and returns the first non-empty mode list
 * found inside one.
 */
private fun JsonValue.Object.extractModesFromControls(): List<SessionMode> = run {
                                                        val containers = listOf(
                                                            "sessionConfig",
                                                            "session_config",
                                                            "sessionConfigJson",
                                                            "session_config_json",
                                                            "controls"
                                                        )
                                                        containers.forEach { field ->
                                                            val obj = unwrapObject(value[field]) ?: return@forEach
                                                            val modes = obj.parseJsonModes("modes", "sessionModes", "session_modes")
                                                            if (modes.isNotEmpty()) return@run modes
                                                        }
                                                        emptyList()
                                                    }

/**
 * A non-blank top-level currentMode or current_mode takes priority; after that the same containers
 * as extractModesFromControls are searched in order. Blank values count as missing, and the result
 * is the empty string, not null, when nothing is found.
 */
private fun JsonValue.Object.parseCurrentMode(): String = run {
                                                        textAny("currentMode", "current_mode")?.takeIf { it.isNotBlank() }?.let { return@run it }
                                                        val containers = listOf(
                                                            "sessionConfig",
                                                            "session_config",
                                                            "sessionConfigJson",
                                                            "session_config_json",
                                                            "controls"
                                                        )
                                                        containers.forEach { field ->
                                                            val obj = unwrapObject(value[field]) ?: return@forEach
                                                            obj.textAny("currentMode", "current_mode")?.takeIf { it.isNotBlank() }?.let { return@run it }
                                                        }
                                                        ""
                                                    }

/**
 * Items without a non-blank id are dropped. The label falls back from label to name to the id, so
 * {"id":"plan","name":""} gives a label of "plan".
 */
private fun parseSessionMode(item: JsonValue): SessionMode? {
    val obj = item.asObject() ?: return null
    val id = obj.textAny("id") ?: return null
    if (id.isBlank()) return null
    val label = obj.textAny("label", "name")?.takeIf { it.isNotBlank() } ?: id
    return SessionMode(id = id, label = label)
}

/**
 * Normalises a config node into a flat item list: arrays are used as they are, strings are parsed
 * as JSON and re-examined, so double-encoded payloads work, and objects are searched for a nested
 * list.
 */
private fun sessionConfigItems(node: JsonValue): List<JsonValue> = when (node) {
                                                        is JsonValue.Array -> node.value
                                                        is JsonValue.Text -> {
                                                            // Text that fails to parse as JSON yields no items
                                                            // instead of throwing.
                                                            val decoded = runCatching { JsonValue.parse(node.value) }.getOrNull()
                                                                ?: return emptyList()
                                                            sessionConfigItems(decoded)
                                                        }
                                                        is JsonValue.Object -> {
                                                            val containers = listOf(
                                                                "config_options",
                                                                "configOptions",
                                                                "sessionConfig",
                                                                "session_config",
                                                                "options",
                                                                "choices",
                                                                "value"
                                                            )
                                                            // Container keys are tried in the listed order, and
                                                            // one whose content expands to nothing is skipped so
                                                            // a later key can still supply items.
                                                            containers.forEach { field ->
                                                                val value = node.value[field] ?: return@forEach
                                                                val items = sessionConfigItems(value)
                                                                if (items.isNotEmpty()) return items
                                                            }
                                                            emptyList()
                                                        }
                                                        else -> emptyList()
                                                    }

/**
 * Same normalisation as sessionConfigItems, with the mode-list keys used for objects.
 */
private fun sessionModeItems(node: JsonValue): List<JsonValue> = when (node) {
                                                        is JsonValue.Array -> node.value
                                                        is JsonValue.Text -> {
                                                            val decoded = runCatching { JsonValue.parse(node.value) }.getOrNull()
                                                                ?: return emptyList()
                                                            sessionModeItems(decoded)
                                                        }
                                                        is JsonValue.Object -> {
                                                            // Unlike sessionConfigItems, the first key that is
                                                            // present decides the result: an empty list is not
                                                            // null, so an empty "modes" stops the chain before
                                                            // sessionModes is read.
                                                            node.value["modes"]?.let(::sessionModeItems)
                                                                ?: node.value["sessionModes"]?.let(::sessionModeItems)
                                                                ?: node.value["session_modes"]?.let(::sessionModeItems)
                                                                ?: emptyList()
                                                        }
                                                        else -> emptyList()
                                                    }

/**
 * Accepts an object directly or a string holding a JSON object; any other node, a parse failure,
 * or a string that decodes to a non-object gives null.
 */
private fun unwrapObject(node: JsonValue?): JsonValue.Object? = when (node) {
                                                        is JsonValue.Object -> node
                                                        is JsonValue.Text -> runCatching { JsonValue.parse(node.value).asObject() }.getOrNull()
                                                        else -> null
                                                    }

/**
 * Builds the agent list from root["agents"]. The optional management bar is read first to collect
 * display positions and a set of usable ids. Each catalog entry without a non-blank id is skipped.
 * Usability starts from the entry's own data and is then narrowed either by the bar or, when there
 * is no bar, by a lifecycle heuristic. Positions from the bar finally reorder the result.
 */
fun parseCatalogAgents(root: JsonValue.Object, managementBar: JsonValue? = null): List<CatalogAgent> {
    val rawAgents = root.arrOrNull("agents").orEmpty()
    if (rawAgents.isEmpty()) return emptyList()

    val orderMap = mutableMapOf<String, Int>()
    var usableIds: Set<String>? = null
    run {
        // The bar may be a bare array or an object that wraps the array under items or entries.
        val mbArr = managementBar?.let { node ->
            node.asArray()?.value ?: node.asObject()?.arrOrNull("items", "entries")
        }
        if (!mbArr.isNullOrEmpty()) {
            val ids = mutableSetOf<String>()
            // Set only when at least one bar entry has a non-empty agent id, so a bar whose
            // entries are all malformed leaves usability unfiltered.
            var hasAny = false
            mbArr.forEachIndexed { index, item ->
                val obj = item.asObject() ?: return@forEachIndexed
                val id = obj.textAny("agent_id", "agentId").orEmpty().trim()
                if (id.isEmpty()) return@forEachIndexed
                hasAny = true
                // An explicit position overrides the entry's index in the bar; a repeated agent id
                // keeps the last position written.
                orderMap[id] = obj.longOrNull("position")?.toInt() ?: index
                val enabled = obj.boolOrNull("enabled") == true
                val retired = obj.boolOrNull("retired") == true
                val lifecycle = obj.textAny("lifecycle").orEmpty().trim().lowercase()
                val activeOp = obj.textAny("active_operation", "activeOperation").orEmpty().trim()
                val runtimePath = (
                    obj.objOrNull("local_runtime")?.textAny("path")
                        ?: obj.objOrNull("localRuntime")?.textAny("path")
                    ).orEmpty().trim()
                // An agent counts as usable from the bar only if it is enabled, not retired, and
                // has no active operation, and is either in the ready lifecycle or has a local
                // runtime path. Missing booleans count as false.
                if (enabled && !retired && activeOp.isEmpty() && (lifecycle == "ready" || runtimePath.isNotEmpty())) {
                    ids += id
                }
            }
            if (hasAny) usableIds = ids
        }
    }

    // Computed over the whole catalog, so one agent carrying a lifecycle value switches the
    // lifecycle heuristic on for every agent when no usable set came from the bar.
    val hasLifecycleField = rawAgents.any { it.asObject()?.textAny("lifecycle")?.trim()?.isNotEmpty() == true }
    val ordered = mutableListOf<Pair<Int, CatalogAgent>>()
    rawAgents.forEachIndexed { index, item ->
        val obj = item.asObject() ?: return@forEachIndexed
        val id = obj.textAny("id")?.takeIf { it.isNotBlank() } ?: return@forEachIndexed
        // An agent without a ready flag is treated as ready.
        val ready = obj.boolOrNull("ready") ?: true
        val lifecycle = obj.textAny("lifecycle").orEmpty().trim()
        val authentication = obj.textAny("authentication")
        val options = obj.parseJsonOptions(
            "sessionConfigJson",
            "session_config_json",
            "sessionConfig",
            "session_config",
            "configOptions",
            "config_options",
            "controls"
        )
        var modes = obj.parseJsonModes(
            "sessionModesJson",
            "session_modes_json",
            "sessionModes",
            "session_modes"
        )
        // Modes embedded in config containers are used only when none of the dedicated mode keys
        // produced any.
        if (modes.isEmpty()) {
            modes = obj.extractModesFromControls()
        }
        // An explicit usable flag replaces the agentIsUsable computation but is still ANDed with
        // the bar or lifecycle filter below, so those filters can only turn usability off.
        var usable = obj.boolOrNull("usable") ?: agentIsUsable(ready, lifecycle, authentication)
        if (usableIds != null) {
            usable = usable && usableIds!!.contains(id)
        } else if (hasLifecycleField) {
            // Without bar data, an agent in a lifecycle-bearing catalog stays usable if its
            // lifecycle is ready in any letter case, or if it exposes at least one option or mode.
            usable = usable && (lifecycle.equals("ready", ignoreCase = true) || options.isNotEmpty() || modes.isNotEmpty())
        }
        ordered += index to CatalogAgent(
            id = id,
            ready = ready,
            displayName = obj.textAny("displayName", "display_name", "name")?.takeIf { it.isNotBlank() } ?: id,
            iconSvg = obj.textAny("iconSvg", "icon_svg"),
            currentModeId = obj.parseCurrentMode(),
            sessionConfig = options,
            sessionModes = modes,
            usable = usable,
            lifecycle = lifecycle,
            authentication = authentication
        )
    }
    // orderMap is non-empty exactly when the bar supplied an agent id, so without a bar the
    // catalog order is kept.
    if (orderMap.isEmpty()) return ordered.map { it.second }
    // Agents missing from the management bar sort after the listed ones, in catalog order.
    return ordered.sortedWith { a, b ->
        val ia = orderMap[a.second.id] ?: (10_000 + a.first)
        val ib = orderMap[b.second.id] ?: (10_000 + b.first)
        // Equal keys, such as two agents sharing a bar position, fall back to catalog index, so
        // the order is deterministic.
        if (ia != ib) ia.compareTo(ib) else a.first.compareTo(b.first)
    }.map { it.second }
}

/**
 * Supplies a built-in model option for an agent whose host gave none. The match is a
 * case-insensitive substring test on the agent id, and the preselected value is the first choice
 * of each list.
 */
fun fallbackModelOptionForAgent(agentId: String): SessionConfigOption {
    val lower = agentId.lowercase()
    // Branches are checked top to bottom, so an id containing several of these substrings gets the
    // earliest matching list; an id matching none gets the generic list.
    return when {
        lower.contains("claude") -> SessionConfigOption(
            key = "model",
            label = "模型",
            category = "model",
            value = "opus",
            choices = listOf(
                SessionConfigChoice("opus", "Claude Opus 4.6", "最强深度推理与复杂工程"),
                SessionConfigChoice("sonnet", "Claude Sonnet 4.6", "日常开发主力 · 均衡高速"),
                SessionConfigChoice("haiku", "Claude Haiku 4.5", "轻量极速响应"),
                SessionConfigChoice("claude-opus-4-8", "claude-opus-4-8", "自定义 / 中转 Opus"),
                SessionConfigChoice("claude-sonnet-5", "claude-sonnet-5", "自定义 / 中转 Sonnet"),
                SessionConfigChoice("claude-haiku-5-5", "claude-haiku-5-5", "自定义 / 中转 Haiku")
            )
        )
        lower.contains("codex") || lower.contains("openai") -> SessionConfigOption(
            key = "model",
            label = "模型",
            category = "model",
            value = "gpt-5.4",
            choices = listOf(
                SessionConfigChoice("gpt-5.4", "GPT-5.4", "OpenAI 旗舰代码与推理模型"),
                SessionConfigChoice("gpt-5.3-codex", "GPT-5.3 Codex", "专为软件工程优化的 Codex 模型"),
                SessionConfigChoice("gpt-5.2-codex", "GPT-5.2 Codex", "稳健高速代码生成"),
                SessionConfigChoice("gpt-6-sol", "gpt-6-sol", "自定义 / 中转旗舰模型"),
                SessionConfigChoice("o3", "o3", "深度推理模型"),
                SessionConfigChoice("o4-mini", "o4-mini", "高性价比快速推理")
            )
        )
        lower.contains("gemini") || lower.contains("antigravity") -> SessionConfigOption(
            key = "model",
            label = "模型",
            category = "model",
            value = "gemini-2.5-pro",
            choices = listOf(
                SessionConfigChoice("gemini-2.5-pro", "Gemini 2.5 Pro", "旗舰多模态与深度长上下文推理"),
                SessionConfigChoice("gemini-2.5-flash", "Gemini 2.5 Flash", "高速低延迟日常主力"),
                SessionConfigChoice("gemini-3.8-flash", "Gemini 3.8 Flash", "新一代高速推理"),
                SessionConfigChoice("gemini-4-argon", "Gemini 4 Argon", "前沿旗舰推理")
            )
        )
        lower.contains("kimi") -> SessionConfigOption(
            key = "model",
            label = "模型",
            category = "model",
            value = "kimi-k2",
            choices = listOf(
                SessionConfigChoice("kimi-k2", "Kimi K2", "Moonshot 旗舰代码与推理"),
                SessionConfigChoice("kimi-latest", "Kimi Latest", "最新默认模型"),
                SessionConfigChoice("moonshot-v1-128k", "Moonshot v1 128K", "长上下文模型")
            )
        )
        lower.contains("deepseek") -> SessionConfigOption(
            key = "model",
            label = "模型",
            category = "model",
            value = "deepseek-chat",
            choices = listOf(
                SessionConfigChoice("deepseek-chat", "DeepSeek V3", "高效日常对话与编码"),
                SessionConfigChoice("deepseek-reasoner", "DeepSeek R1", "深度思考推理模型")
            )
        )
        lower.contains("grok") -> SessionConfigOption(
            key = "model",
            label = "模型",
            category = "model",
            value = "grok-4",
            choices = listOf(
                SessionConfigChoice("grok-4", "Grok 4", "xAI 旗舰推理模型"),
                SessionConfigChoice("grok-3", "Grok 3", "标准主力模型"),
                SessionConfigChoice("grok-3-mini", "Grok 3 Mini", "轻量快速思考")
            )
        )
        else -> SessionConfigOption(
            key = "model",
            label = "模型",
            category = "model",
            value = "default",
            choices = listOf(
                SessionConfigChoice("default", "默认模型 (跟随电脑端配置)", "使用电脑端当前配置的默认模型"),
                SessionConfigChoice("claude-sonnet-4-6", "Claude Sonnet 4.6", "通用主力代码模型"),
                SessionConfigChoice("claude-opus-4-6", "Claude Opus 4.6", "深度推理旗舰"),
                SessionConfigChoice("gpt-5.4", "GPT-5.4", "OpenAI 旗舰模型"),
                SessionConfigChoice("gemini-2.5-pro", "Gemini 2.5 Pro", "Google 旗舰模型")
            )
        )
    }
}

/**
 * Tries an ISO instant, then an ISO date-time with offset, then the space-separated form read as
 * UTC. Null, blank, or text that no parser accepts gives null instead of an exception.
 */
fun parseHostTimestampEpochMillis(raw: String?): Long? {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return null
    return runCatching { Instant.parse(value).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        .recoverCatching {
            // A trailing Z or z is removed because the formatter has no zone field; the remaining
            // local time is then pinned to UTC.
            LocalDateTime.parse(value.removeSuffix("Z").removeSuffix("z").trim(), SQLITE_UTC_FORMATTER)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli()
        }
        .getOrNull()
}

/**
 * Falls back to createdAt when updatedAt is absent or unparseable; null only when neither parses.
 */
val KanbanSessionSummary.updatedEpochMs: Long?
    get() = parseHostTimestampEpochMillis(updatedAt) ?: parseHostTimestampEpochMillis(createdAt)

/**
 * True only for a Done session that is not running, not in the manually completed set, and last
 * touched within the past day relative to nowMs. A session with no parseable timestamp is never
 * recent.
 */
fun KanbanSessionSummary.isRecentlyActiveReadSession(
    manuallyCompletedIds: Set<String>,
    nowMs: Long = System.currentTimeMillis()
): Boolean {
    if (status != KanbanSessionStatus.Done || isRunning) return false
    if (manuallyCompletedIds.contains(id)) return false
    val updatedMs = updatedEpochMs ?: return false
    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
    val activeWindowMs = 24 * 60 * 60 * 1000L
    // The bound is inclusive, so an age of exactly 86,400,000 ms still counts; a timestamp later
    // than nowMs gives a negative age and also passes.
    return nowMs - updatedMs <= activeWindowMs
}

/**
 * Converts the map through encodeValue and serialises the resulting JSON tree with its encode
 * method.
 */
fun encodeObject(map: Map<String, Any?>): String =
    encodeValue(map).encode()

/**
 * Maps Kotlin values onto JsonValue recursively. Int and Long are widened to Double. Map keys
 * become their toString, so a null key becomes "null", and keys that stringify the same keep the
 * last entry. Existing JsonValue nodes pass through unchanged. Any other type, including Float or
 * enums, is written as its toString text.
 */
fun encodeValue(value: Any?): JsonValue = when (value) {
    null -> JsonValue.Null
    is JsonValue -> value
    is String -> JsonValue.Text(value)
    is Boolean -> JsonValue.Bool(value)
    is Int -> JsonValue.Number(value.toDouble())
    is Long -> JsonValue.Number(value.toDouble())
    is Double -> JsonValue.Number(value)
    is Map<*, *> -> JsonValue.Object(value.entries.associate { it.key.toString() to encodeValue(it.value) })
    is List<*> -> JsonValue.Array(value.map(::encodeValue))
    else -> JsonValue.Text(value.toString())
}
