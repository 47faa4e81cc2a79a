package dev.qualatia.companion

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

// Zero-width character treated like whitespace when deleting behind a token.
internal const val COMPOSER_TOKEN_SENTINEL = "\u200b"

/**
 * The key is escaped against ']' and the value against ')'. For example, type '/', key "a]b" and
 * value "x" give "[/:a\]b](x)".
 */
internal fun formatComposerCommand(type: Char, key: String, value: String): String =
  "[$type:${escapeComposerPart(key, ']')}](${escapeComposerPart(value, ')')})"

internal fun formatAgentMention(name: String, agentKind: String): String {
  // URLEncoder writes a space as '+', so it is swapped for %20: the kind "my agent" becomes
  // "my%20agent".
  val kind = URLEncoder.encode(agentKind, StandardCharsets.UTF_8).replace("+", "%20")
  return "[&${escapeComposerPart(name, ']')}](qualatia://agent/$kind)"
}

/**
 * Puts a backslash before each backslash and each closer. readEscaped undoes this by taking the
 * character after any backslash literally.
 */
internal fun escapeComposerPart(value: String, closer: Char): String = buildString {
  for (char in value) {
    if (char == '\\' || char == closer) append('\\')
    append(char)
  }
}

/**
 * Segments cover adjacent ranges of the source, so joining text values and token raws gives back
 * the source exactly.
 */
internal fun parseComposerSegments(source: String): List<ComposerSegment> {
  val segments = mutableListOf<ComposerSegment>()
  var index = 0
  // buffer marks where the pending text that has not yet been emitted begins.
  var buffer = 0
  while (index < source.length) {
    val agentMention = parseAgentMention(source, index)
    if (agentMention != null) {
      if (index > buffer) segments += ComposerSegment.Text(source.substring(buffer, index))
      segments += ComposerSegment.Token(agentMention.first, source.substring(index, agentMention.second))
      index = agentMention.second
      buffer = index
      continue
    }
    val mention = parseExplicitToken(source, index)
    if (mention != null) {
      if (index > buffer) segments += ComposerSegment.Text(source.substring(buffer, index))
      segments += ComposerSegment.Token(mention.first, source.substring(index, mention.second))
      index = mention.second
      buffer = index
    } else {
      // No token starts here, so the character stays in the pending text.
      index += 1
    }
  }
  if (buffer < source.length) segments += ComposerSegment.Text(source.substring(buffer))
  // Empty input still yields one empty Text segment, so callers always receive at least one
  // segment.
  if (segments.isEmpty()) segments += ComposerSegment.Text("")
  return segments
}

internal fun joinComposerSegments(segments: List<ComposerSegment>): String =
  segments.joinToString("") {
    when (it) {
      is ComposerSegment.Text -> it.value
      is ComposerSegment.Token -> it.raw
    }
  }

/**
 * For example, "[/:compact](/compact) now" is sent as "/compact now".
 */
internal fun serializeComposerBackendMessage(source: String): String =
  parseComposerSegments(source).joinToString("") {
    when (it) {
      is ComposerSegment.Text -> it.value
      // Agent mentions are sent as their raw markup; other tokens send their value.
      is ComposerSegment.Token -> {
        if (it.token.prefix == TokenPrefix.Agent) {
          it.raw
        } else {
          it.token.value
        }
      }
    }
  }

private fun parseAgentMention(source: String, start: Int): Pair<ComposerToken, Int>? {
  val marker = "(qualatia://agent/"
  if (start + 2 > source.length || source[start] != '[' || source[start + 1] != '&') return null
  val labelRead = readEscaped(source, start + 2, ']') ?: return null
  val markerStart = labelRead.second + 1
  if (markerStart + marker.length > source.length || source.substring(markerStart, markerStart + marker.length) != marker) return null
  val kindStart = markerStart + marker.length
  val kindEnd = source.indexOf(')', kindStart)
  if (kindEnd <= kindStart) return null
  val kind = try {
    URLDecoder.decode(source.substring(kindStart, kindEnd), StandardCharsets.UTF_8)
  } catch (e: IllegalArgumentException) {
    return null
  }
  return ComposerToken(
    prefix = TokenPrefix.Agent,
    name = labelRead.first.ifBlank { kind },
    value = kind,
    key = kind,
  ) to (kindEnd + 1)
}

private fun parseExplicitToken(source: String, start: Int): Pair<ComposerToken, Int>? {
  // The token needs '[', then a prefix character, then ':' at start+2.
  if (start >= source.length || source[start] != '[' || start + 2 >= source.length || source[start + 2] != ':') return null
  val prefix = TokenPrefix.from(source[start + 1]) ?: return null
  // Agent mentions are only recognised in the [&name](qualatia://agent/...) form;
  // the [&:...] form is left as plain text.
  if (prefix == TokenPrefix.Agent) return null
  val label = readEscaped(source, start + 3, ']') ?: return null
  // The closing ']' of the label must be followed directly by '('.
  if (label.second + 1 >= source.length || source[label.second + 1] != '(') return null
  val payload = readEscaped(source, label.second + 2, ')') ?: return null
  val displayLabel = label.first
  val value = payload.first
  // For example, the file label "src/a.kt" gives the name "a.kt", and the tag label "#bug" gives
  // "bug".
  val derivedName = when (prefix) {
    TokenPrefix.Slash -> slashDisplayName(displayLabel, value)
    TokenPrefix.File -> displayLabel.substringAfterLast('/').ifBlank { displayLabel }
    TokenPrefix.Tag -> displayLabel.removePrefix("#")
    TokenPrefix.Dollar -> displayLabel
    TokenPrefix.Agent -> displayLabel
  }
  // An empty payload falls back to the derived name.
  val resolvedValue = value.ifBlank { derivedName }
  return ComposerToken(
    prefix = prefix,
    name = derivedName,
    value = resolvedValue,
    key = displayLabel,
  ) to (payload.second + 1)
}

/**
 * If the value starts with "/name" and is not "/skill:", that name wins, so "/review now" gives
 * "review". Otherwise the name is the label text after its last ':', or else the value's first
 * word without the slash.
 */
private fun slashDisplayName(label: String, value: String): String {
  val trimmed = value.trim()
  val namespacedLike = Regex("""^/(?!skill:)([^\s/]+)""").find(trimmed)?.groupValues?.get(1)
  return namespacedLike ?: label.substringAfterLast(':').ifBlank { trimmed.removePrefix("/").substringBefore(' ') }
}

/**
 * Returns the unescaped text and the index of the closer. Returns null if no closer appears or if
 * a final backslash has nothing after it.
 */
private fun readEscaped(source: String, from: Int, closer: Char): Pair<String, Int>? {
  var index = from
  val output = StringBuilder()
  while (index < source.length) {
    val char = source[index]
    if (char == '\\') {
      if (index + 1 >= source.length) return null
      output.append(source[index + 1])
      index += 2
      continue
    }
    if (char == closer) return output.toString() to index
    output.append(char)
    index += 1
  }
  return null
}

internal fun slashCatalog(
  agentId: String,
  host: List<ComposerToken> = emptyList(),
  skills: List<ComposerToken> = emptyList(),
): List<ComposerToken> {
  // The built-in command names depend on the normalised agent key. Any unlisted key gets the
  // four-command default.
  val base = when (normalizeAgentKey(agentId)) {
    "claude_code" -> listOf("compact", "goal", "init", "review", "context", "help", "plan")
    "opencode" -> listOf("compact", "init", "help")
    "grok" -> listOf("compact", "init", "review", "plan", "help", "context")
    "codex" -> listOf("compact", "goal", "init", "plan", "review", "help")
    else -> listOf("compact", "init", "review", "help")
  }
  val native = base.map { name ->
    ComposerToken(
      prefix = TokenPrefix.Slash,
      name = name,
      value = "/$name",
      description = when (name) {
        "compact" -> "压缩当前会话上下文"
        "goal" -> "设置或查看长期目标"
        "init" -> "初始化仓库说明"
        "review" -> "审查代码"
        "context" -> "查看上下文占用"
        "plan" -> "切换到规划模式"
        "help" -> "查看可用命令"
        "status" -> "查看会话状态"
        else -> ""
      },
      key = "native:$name:$name",
    )
  }
  val hostCommands = host.filter { it.prefix == TokenPrefix.Slash && !it.key.startsWith("skill:") }
  val byName = linkedMapOf<String, ComposerToken>()
  (native + hostCommands).forEach { byName[it.name.lowercase(Locale.ROOT)] = it }
  // Skills are appended after the named commands. distinctBy keeps the first entry, so explicit
  // skills win over host skill entries with the same key, value or name.
  val skillCommands = (skills + host.filter { it.key.startsWith("skill:") })
    .filter { it.prefix == TokenPrefix.Slash }
    .distinctBy { it.key.ifBlank { it.value.ifBlank { it.name } }.lowercase(Locale.ROOT) }
  return byName.values.toList() + skillCommands
}

internal fun lastTokenQuery(text: String): TokenQuery? {
  // Only the trailing text segment is searched, so a query never starts inside a token. If the
  // text ends with a token, the whole text is searched instead.
  val editable = (parseComposerSegments(text).lastOrNull() as? ComposerSegment.Text)?.value ?: text
  // The query must follow the start of the text or whitespace, and it stops at whitespace or '['.
  val match = Regex("(^|\\s)([/@#&$])([^\\s\\[]*)$").find(editable) ?: return null
  val prefix = TokenPrefix.from(match.groupValues[2].first()) ?: return null
  // start is an offset within editable and is shifted to the full text. For "hi /co", the prefix
  // is Slash, the query is "co" and start is 3.
  val start = match.range.first + match.groupValues[1].length
  return TokenQuery(
    prefix = prefix,
    query = match.groupValues[3],
    start = text.length - editable.length + start,
  )
}

internal fun matchingTokens(
  text: String,
  slash: List<ComposerToken>,
  files: List<ComposerToken>,
  agents: List<ComposerToken>,
  tags: List<ComposerToken> = emptyList(),
): List<ComposerToken>? {
  val query = lastTokenQuery(text) ?: return null
  val source = when (query.prefix) {
    TokenPrefix.Slash -> slash
    TokenPrefix.File -> files
    TokenPrefix.Tag -> tags
    TokenPrefix.Dollar -> emptyList()
    TokenPrefix.Agent -> agents
  }
  // An empty query returns every candidate. A Dollar query always yields an empty list.
  return if (query.query.isEmpty()) source else source.filter {
    it.name.contains(query.query, ignoreCase = true) ||
      it.value.contains(query.query, ignoreCase = true) ||
      it.label.contains(query.query, ignoreCase = true) ||
      it.description.contains(query.query, ignoreCase = true)
  }
}

internal fun insertToken(draft: TokenDraft, token: ComposerToken): TokenDraft {
  val query = lastTokenQuery(draft.text)
  // The text is cut at the query start. With no query the whole text is kept, and a space is added
  // before the markup if the text does not already end in whitespace.
  val prefix = query?.let { draft.text.take(it.start) } ?: draft.text
  val spacer = if (prefix.isNotEmpty() && !prefix.last().isWhitespace()) " " else ""
  return TokenDraft("$prefix$spacer${token.markup()} ")
}

/**
 * index refers to the segment list from parsing this same text.
 */
internal fun removeComposerSegment(text: String, index: Int): String =
  joinComposerSegments(
    parseComposerSegments(text)
      .filterIndexed { current, _ -> current != index },
  )

/**
 * Acts as a backspace. Without any tokens it drops one character. If the text after the last token
 * has a visible character, only that text loses its last character. Otherwise the last token is
 * removed as a unit, and any whitespace or sentinel after it is kept.
 */
internal fun deleteComposerTokenBehind(text: String): String {
  val segments = parseComposerSegments(text)
  val token = segments.indexOfLast { it is ComposerSegment.Token }
  if (token < 0) return text.dropLast(1)
  val blankTail = (segments.lastOrNull() as? ComposerSegment.Text)?.value.orEmpty()
  val hasCharacter = blankTail.any { !it.isWhitespace() && it != COMPOSER_TOKEN_SENTINEL.single() }
  return if (hasCharacter) {
    joinComposerSegments(segments.dropLast(1) + ComposerSegment.Text(blankTail.dropLast(1)))
  } else {
    joinComposerSegments(segments.filterIndexed { index, _ -> index != token })
  }
}

/**
 * A trailing space confirms the query in progress.
 */
internal fun applyTextChange(
  draft: TokenDraft,
  next: String,
  slash: List<ComposerToken>,
  files: List<ComposerToken> = emptyList(),
  agents: List<ComposerToken> = emptyList(),
  tags: List<ComposerToken> = emptyList(),
): TokenDraft {
  val trailingSpace = next.endsWith(' ')
  val candidate = if (trailingSpace) next.dropLast(1) else next
  val query = lastTokenQuery(candidate) ?: return TokenDraft(next)
  if (query.prefix == TokenPrefix.Slash) {
    // A slash match is case-sensitive on the name. It is inserted when a space follows, or when
    // the whole text is exactly "/name".
    val exact = slash.firstOrNull { query.query == it.name }
    // The candidate has the space removed, because insertToken adds its own trailing space.
    if (exact != null && (trailingSpace || next == "/${exact.name}")) return insertToken(TokenDraft(candidate), exact)
  }
  // Other matches ignore case and compare against name or value. If none matches, a file falls
  // back to a suffix of its value, and a tag becomes a new token made from the query. For example,
  // "see #bug " with no known tags inserts the tag "bug".
  if (trailingSpace && query.query.isNotBlank()) {
    val exact = matchingTokens(candidate, slash, files, agents, tags)
      .orEmpty()
      .firstOrNull { it.name.equals(query.query, ignoreCase = true) || it.value.equals(query.query, ignoreCase = true) }
      ?: when (query.prefix) {
        TokenPrefix.File -> files.firstOrNull { it.name.equals(query.query, ignoreCase = true) || it.value.endsWith(query.query) }
        TokenPrefix.Tag -> ComposerToken(TokenPrefix.Tag, query.query, query.query, key = query.query)
        else -> null
      }
    if (exact != null) return insertToken(TokenDraft(candidate), exact)
  }
  return TokenDraft(next)
}
