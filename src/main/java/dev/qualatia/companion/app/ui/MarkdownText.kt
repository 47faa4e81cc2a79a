/*
 * Renders a Markdown subset in Compose from one raw string. parseMarkdownBlocks walks the text
 * line by line with a single cursor and turns it into MarkdownBlock values, and SingleBlockView
 * draws each block. Text inside blocks goes through the recursive parseInline scanner, which
 * builds an AnnotatedString. Block parsing is remembered per raw string, and inline output is
 * remembered per raw string plus the theme colors baked into spans, so recomposition does not
 * reparse unchanged text. Workspace-like references such as paths, README or ADR ids are drawn as
 * monospace code chips with an optional icon prefix instead of link styling.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono

import kotlinx.coroutines.delay

/**
 * 移动端 Markdown 子集渲染（块级 + 内联，零第三方依赖）。
 *
 * 块级：代码围栏、# 标题、分割线、> 引用、表格、有序/无序列表、段落。
 * 内联：粗体、斜体、删除线、`行内代码条`、[text](path)（workspace 资源 → 行内代码条样式，非链接样式）。
 *
 * 限制：无嵌套列表，无图片/任务列表。
 */
private val AdrRegex = Regex("""^ADR-\d+$""", RegexOption.IGNORE_CASE)

/**
 * Lowercase suffixes tested with endsWith in looksLikeWorkspaceResource. A bare name without a
 * slash counts as a resource only through this list, so "Main.kt" qualifies but "notes.txt" does
 * not.
 */
private val ResourceExts = listOf(
    ".swift", ".ts", ".tsx", ".rs", ".kt", ".js", ".jsx", ".json", ".md",
    ".css", ".py", ".go", ".toml", ".yaml", ".yml", ".html",
)

// ---- 公开入口 ----------------------------------------------------------------

@Composable
fun MarkdownText(source: String, modifier: Modifier = Modifier) = MarkdownContent(source, modifier)

/** 完整 Markdown 正文（块级 + 内联）。fillWidth=false 时块不撑满宽度。 */
@Composable
fun MarkdownContent(raw: String, modifier: Modifier = Modifier, fillWidth: Boolean = true) {
    // Keyed on raw alone, so a change to fillWidth or modifier recomposes without reparsing.
    val blocks = remember(raw) { parseMarkdownBlocks(raw) }
    // One SelectionContainer around all blocks lets a selection run across block boundaries.
    SelectionContainer {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            blocks.forEach { SingleBlockView(it, fillWidth = fillWidth) }
        }
    }
}

/** 单个块渲染。 */
@Composable
fun SingleBlockView(block: MarkdownBlock, modifier: Modifier = Modifier, fillWidth: Boolean = true) {
    val colors = QualatiaTheme.colors
    // base is used only by paragraphs. Headings, lists and rules apply fillMaxWidth themselves,
    // and quotes and code use the plain modifier, so fillWidth = false only narrows paragraphs.
    val base = if (fillWidth) modifier.fillMaxWidth() else modifier
    when (block) {
        is MarkdownBlock.Paragraph -> InlineMarkdownText(block.text, base, fontSize = 14.sp, lineHeight = 26.sp)
        is MarkdownBlock.Heading -> {
            // The parser yields levels 1 to 6, so levels 4 to 6 all fall to 14.5sp text. They
            // share the 22sp line height with level 3.
            val size = when (block.level) { 1 -> 20.sp; 2 -> 18.sp; 3 -> 16.sp; else -> 14.5.sp }
            val line = when (block.level) { 1 -> 26.sp; 2 -> 24.sp; else -> 22.sp }
            InlineMarkdownText(
                block.text,
                modifier.fillMaxWidth().padding(top = 2.dp),
                fontSize = size, lineHeight = line, weight = FontWeight.Bold,
            )
        }
        is MarkdownBlock.BulletList -> Column(
            modifier.fillMaxWidth().padding(start = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) { block.items.forEach { ListRow("•", it) } }
        is MarkdownBlock.NumberedList -> Column(
            modifier.fillMaxWidth().padding(start = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) { block.items.forEach { ListRow(it.first, it.second) } }
        is MarkdownBlock.Quote -> Row(
            modifier, horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The accent bar has a fixed 20dp height and does not follow the height of the quote
            // text beside it.
            Box(Modifier.width(3.dp).height(20.dp).clip(RoundedCornerShape(1.dp))
                .background(colors.accent.copy(alpha = 0.5f)))
            InlineMarkdownText(
                block.text, Modifier.fillMaxWidth(),
                fontSize = 14.sp, lineHeight = 26.sp,
                style = FontStyle.Italic, color = colors.textSecondary,
            )
        }
        is MarkdownBlock.Code -> CodeBlock(block.code, modifier, block.language)
        // Rule is a singleton block with no data, so it is matched without `is`.
        MarkdownBlock.Rule -> Box(modifier.fillMaxWidth().padding(vertical = 2.dp).height(0.5.dp)
            .background(colors.hairline))
        is MarkdownBlock.Table -> MarkdownTable(block, modifier)
    }
}

/**
 * The text takes the remaining width through weight(1f), so wrapped lines stay aligned after the
 * marker instead of flowing under it.
 */
@Composable
private fun ListRow(marker: String, text: String) {
    val colors = QualatiaTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top) {
        Text(marker, color = colors.textTertiary, fontSize = 14.sp)
        InlineMarkdownText(text, Modifier.weight(1f), fontSize = 14.sp, lineHeight = 26.sp)
    }
}

/**
 * Horizontal scroll keeps wide tables from being squeezed. IntrinsicSize.Max sizes the column to
 * its widest row, so the fillMaxWidth dividers span the whole table. Every cell is 130dp, so a row
 * of 4 cells is 520dp wide.
 */
@Composable
private fun MarkdownTable(table: MarkdownBlock.Table, modifier: Modifier = Modifier) {
    val colors = QualatiaTheme.colors
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.width(IntrinsicSize.Max).clip(RoundedCornerShape(10.dp)).background(colors.codeSurface)
                .border(0.5.dp, colors.hairline, RoundedCornerShape(10.dp)),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // A hairline separates the header. Stroke dividers go only between data rows: index <
            // lastIndex gives 2 dividers for 3 rows and none after the last.
            TableRow(table.header, header = true)
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(colors.hairline))
            table.rows.forEachIndexed { index, row ->
                TableRow(row, false)
                if (index < table.rows.lastIndex) Box(Modifier.fillMaxWidth().height(0.5.dp)
                    .background(colors.stroke))
            }
        }
    }
}

/**
 * Cells keep the count parsed from their own line and are not padded to the header's count. A
 * short row therefore ends early rather than showing empty cells.
 */
@Composable
private fun TableRow(cells: List<String>, header: Boolean) {
    val colors = QualatiaTheme.colors
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        cells.forEach {
            InlineMarkdownText(
                it, Modifier.width(130.dp).padding(horizontal = 8.dp, vertical = 6.dp),
                fontSize = 12.sp, lineHeight = 16.sp,
                weight = if (header) FontWeight.SemiBold else FontWeight.Normal,
                color = if (header) colors.textPrimary else colors.textSecondary,
            )
        }
    }
}

/** 代码块：交给 CodeBlockView 渲染，缺省语言时传空串。 */
@Composable
fun CodeBlock(code: String, modifier: Modifier = Modifier, language: String? = null, collapsedLines: Int = 20) {
    CodeBlockView(code, language ?: "", modifier = modifier)
}

/**
 * 「复制」小按钮。自管「已复制」反馈：点击后图标 + 文案就地切成
 * 「已复制」（绿色），~1.6s 后恢复，给视觉确认。
 */
@Composable
fun CopyIconButton(text: String, modifier: Modifier = Modifier) {
    val clipboard = LocalClipboardManager.current
    val colors = QualatiaTheme.colors
    // The copied flag lives in this call site's composition, so each button tracks its own
    // feedback.
    var copied by remember { mutableStateOf(false) }
    // 反馈态驱动的定时复位：进入「已复制」起一个 1.6s 计时，过期重置。key = copied，
    // 离开已复制协程自动取消。
    LaunchedEffect(copied) {
        // The effect restarts whenever copied changes. Setting it back to false relaunches the
        // effect, which then does nothing. A second tap while copied assigns true to true, which
        // leaves the key unchanged, so the 1.6s still counts from the first tap.
        if (copied) {
            delay(1600)
            copied = false
        }
    }
    IconButton(
        onClick = { clipboard.setText(AnnotatedString(text)); copied = true },
        modifier = modifier.size(32.dp),
    ) {
        // Icon, description and tint all switch on the same flag. The copied tint is a fixed
        // color, not taken from the theme.
        Icon(
            imageVector = if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
            contentDescription = if (copied) "已复制" else "复制",
            modifier = Modifier.size(16.dp),
            tint = if (copied) Color(0xFF85D18F) else colors.textTertiary,
        )
    }
}

// ---- 内联（懒解析缓存）------------------------------------------------------

/** 内联 Markdown → AnnotatedString。 */
@Composable
fun InlineMarkdownText(
    raw: String, modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp, lineHeight: TextUnit = 26.sp,
    weight: FontWeight? = null, style: FontStyle? = null,
    color: Color = QualatiaTheme.colors.textPrimary,
) {
    // accent, codeSurface and textPrimary are baked into the spans as link color, chip background
    // and chip text, so they are part of the key. fontSize, weight, style and color are applied by
    // Text and do not force a reparse.
    val colors = QualatiaTheme.colors
    val annotated = remember(raw, colors.accent, colors.codeSurface, colors.textPrimary) {
        inlineMarkdown(raw, colors.accent, colors.codeSurface, colors.textPrimary)
    }
    // color only affects runs without their own span color. Code chips and links keep the colors
    // set in parseInline.
    Text(
        text = annotated, modifier = modifier, color = color,
        fontSize = fontSize, fontStyle = style, fontWeight = weight, lineHeight = lineHeight,
    )
}

/** 需要 AnnotatedString 时用。 */
@Composable
fun rememberInlineMarkdown(raw: String): AnnotatedString {
    // Uses the same keys and the same parser as InlineMarkdownText, so both give the same
    // AnnotatedString for a given text and theme.
    val colors = QualatiaTheme.colors
    val accent = colors.accent
    val codeSurface = colors.codeSurface
    val textPrimary = colors.textPrimary
    return remember(raw, accent, codeSurface, textPrimary) {
        inlineMarkdown(raw, accent, codeSurface, textPrimary)
    }
}

// ---- 块级解析 ----------------------------------------------------------------

/** 把正文解析为块序列。行级顺序遍历，围栏取最近闭合；解析不出任何块 → 整段原文作为单个段落。 */
fun parseMarkdownBlocks(raw: String): List<MarkdownBlock> {
    // CRLF becomes LF so that splitting on "\n" does not leave "\r" at line ends.
    val normalized = raw.replace("\r\n", "\n")
    val lines = normalized.split("\n")
    val blocks = mutableListOf<MarkdownBlock>()
    // i is the shared cursor. Each branch below leaves it on the first line it did not consume and
    // must move it forward, or the loop would never end.
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()

        // 围栏代码 ``` 或 ~~~
        val fence = fenceMarker(trimmed)
        // The fence test runs before blank lines are skipped. Code lines are added untrimmed, so
        // blank lines and indentation inside a fence survive verbatim.
        if (fence != null) {
            // The info string after the marker becomes the language, e.g. "```kotlin" gives
            // "kotlin". An empty string becomes null.
            val info = trimmed.drop(fence.length).trim()
            val code = mutableListOf<String>()
            i++
            while (i < lines.size) {
                val candidate = lines[i].trim()
                // A closing line must start with the opening marker and contain only that
                // character. "````" closes a ``` fence, but "```kotlin" or "~~~" inside it stays
                // code. An unclosed fence takes everything to the end of the text.
                if (candidate.startsWith(fence) && candidate.all { it == fence[0] }) {
                    i++
                    break
                }
                code.add(lines[i])
                i++
            }
            blocks.add(MarkdownBlock.Code(info.ifEmpty { null }, code.joinToString("\n")))
            continue
        }

        // Blank lines only separate blocks and produce nothing.
        if (trimmed.isEmpty()) { i++; continue }

        // ATX 标题
        heading(trimmed)?.let { (level, content) ->
            blocks.add(MarkdownBlock.Heading(level, content))
            // heading() rejects "#Title" and seven or more '#', so those lines fall through to
            // later checks.
            i++
            continue
        }

        // 分割线
        if (isRule(trimmed)) { blocks.add(MarkdownBlock.Rule); i++; continue }

        // 引用
        if (trimmed.startsWith(">")) {
            // Collects consecutive lines starting with '>'. Only one '>' is removed per line, so
            // ">> x" keeps "> x" as text. A line without '>' ends the quote.
            val quoted = mutableListOf<String>()
            while (i < lines.size) {
                val q = lines[i].trim()
                if (!q.startsWith(">")) break
                quoted.add(q.drop(1).trim())
                i++
            }
            blocks.add(MarkdownBlock.Quote(quoted.joinToString("\n")))
            continue
        }

        // 表格
        if (i + 1 < lines.size && line.contains("|") && isTableSeparator(lines[i + 1])) {
            // The header comes from this line, and i += 2 skips the separator line. Data rows
            // continue while lines contain '|' and are not blank.
            val header = tableCells(line)
            i += 2
            val rows = mutableListOf<List<String>>()
            while (i < lines.size && lines[i].contains("|") && lines[i].trim().isNotEmpty()) {
                rows.add(tableCells(lines[i]))
                i++
            }
            blocks.add(MarkdownBlock.Table(header, rows))
            continue
        }

        // 无序列表
        if (bulletContent(trimmed) != null) {
            val items = mutableListOf<String>()
            while (i < lines.size) {
                val c = bulletContent(lines[i].trim()) ?: break
                items.add(c)
                i++
            }
            blocks.add(MarkdownBlock.BulletList(items))
            continue
        }

        // 有序列表
        if (orderedContent(trimmed) != null) {
            // The original number is kept as the marker text, and ')' is normalised, so "3) x"
            // shows as "3.".
            val items = mutableListOf<Pair<String, String>>()
            while (i < lines.size) {
                val c = orderedContent(lines[i].trim()) ?: break
                items.add(c)
                i++
            }
            blocks.add(MarkdownBlock.NumberedList(items))
            continue
        }

        // 段落：连续非空非结构行
        val paragraph = mutableListOf<String>()
        while (i < lines.size) {
            val cur = lines[i]
            val t = cur.trim()
            if (t.isEmpty()) break
            if (fenceMarker(t) != null) break
            if (heading(t) != null) break
            if (isRule(t)) break
            if (t.startsWith(">")) break
            if (bulletContent(t) != null) break
            if (orderedContent(t) != null) break
            if (i + 1 < lines.size && cur.contains("|") && isTableSeparator(lines[i + 1])) break
            paragraph.add(cur)
            i++
        }
        if (paragraph.isNotEmpty()) {
            blocks.add(MarkdownBlock.Paragraph(paragraph.joinToString("\n")))
        }
    }
    // blocks is empty only when every line is blank, since any fence adds a Code block.
    // Whitespace-only or empty input becomes a single paragraph holding the original raw text.
    return if (blocks.isEmpty()) listOf(MarkdownBlock.Paragraph(raw)) else blocks
}

/**
 * A longer run such as "````" still reports "```", which then sets the closing rule.
 */
private fun fenceMarker(trimmed: String): String? = when {
    trimmed.startsWith("```") -> "```"
    trimmed.startsWith("~~~") -> "~~~"
    else -> null
}

/**
 * Counts leading '#'. A level of 0 or over 6 is rejected, and the marker must be followed by a
 * space or end the line, so a bare "##" is a level-2 heading with empty text.
 */
private fun heading(trimmed: String): Pair<Int, String>? {
    var level = 0
    var idx = 0
    while (idx < trimmed.length && trimmed[idx] == '#') {
        level++
        idx++
    }
    if (level !in 1..6) return null
    val rest = trimmed.drop(level)
    if (rest.isNotEmpty() && !rest.startsWith(" ")) return null
    return level to rest.trim()
}

/**
 * Spaces are removed first, so "- - -" and "* * *" are rules. This runs before the list checks, so
 * those lines never become list items.
 */
private fun isRule(trimmed: String): Boolean {
    val compact = trimmed.replace(" ", "")
    if (compact.length < 3) return false
    return compact.all { it == '-' } || compact.all { it == '*' } || compact.all { it == '_' }
}

/**
 * drop(2) removes only the marker and one space. Any extra spaces stay in the item text.
 */
private fun bulletContent(trimmed: String): String? =
    listOf("- ", "* ", "+ ").firstOrNull { trimmed.startsWith(it) }?.let { trimmed.drop(2) }

/**
 * For "12. foo", digits = 2, the separator is '.', index 3 is a space, and the result is "12." to
 * "foo". "1.foo" and a bare "1." return null.
 */
private fun orderedContent(trimmed: String): Pair<String, String>? {
    var digits = 0
    while (digits < trimmed.length && trimmed[digits].isDigit()) digits++
    if (digits == 0 || digits >= trimmed.length) return null
    val sep = trimmed[digits]
    if (sep != '.' && sep != ')') return null
    if (digits + 1 >= trimmed.length || trimmed[digits + 1] != ' ') return null
    return "${trimmed.substring(0, digits)}." to trimmed.substring(digits + 2)
}

/**
 * Needs at least one '-' and one '|', and nothing but '|', '-', ':' and spaces. "|---|:--:|"
 * passes, and a pipeless "---" does not.
 */
private fun isTableSeparator(line: String): Boolean {
    val t = line.trim()
    if (!t.contains("-") || !t.contains("|")) return false
    return t.all { it == '|' || it == '-' || it == ':' || it == ' ' }
}

/**
 * Strips at most one outer pipe on each side before splitting. "| a | b |" gives ["a", "b"], and
 * "| |x|" keeps an empty first cell.
 */
private fun tableCells(line: String): List<String> {
    var t = line.trim()
    if (t.startsWith("|")) t = t.drop(1)
    if (t.endsWith("|")) t = t.dropLast(1)
    return t.split("|").map { it.trim() }
}

// ---- 内联解析：Markdown → AnnotatedString ------------------------------------

/** 内联解析入口。 */
private fun inlineMarkdown(raw: String, linkColor: Color, codeBg: Color, codeColor: Color): AnnotatedString =
    buildAnnotatedString { parseInline(raw, linkColor, codeBg, codeColor) }

/**
 * A single left-to-right scan with precedence code, bold, strikethrough, italic, link. Unstyled
 * characters gather in plain and are flushed before each styled span so output order matches
 * input. Bold, strikethrough, italic and plain link labels recurse, so styles nest. Code chip text
 * is never parsed.
 */
private fun AnnotatedString.Builder.parseInline(raw: String, linkColor: Color, codeBg: Color, codeColor: Color) {
    val n = raw.length
    var i = 0
    var plain = StringBuilder()

    // Replaces the builder rather than clearing it after appending its contents.
    fun flushPlain() {
        if (plain.isNotEmpty()) {
            append(plain.toString())
            plain = StringBuilder()
        }
    }

    while (i < n) {
        val c = raw[i]

        // 行内代码（workspace 资源加图标前缀）
        if (c == '`') {
            // indexOf from i + 1 returns -1 or a later index, so close > i means a closing
            // backtick exists. A lone backtick falls through and becomes plain text.
            val close = raw.indexOf('`', i + 1)
            if (close > i) {
                flushPlain()
                var inner = raw.substring(i + 1, close)
                // The inner text serves as both label and href. `README.md` becomes "ⓘ README.md"
                // and `docs/` becomes "📁 docs/", with or without the resource test used for links.
                val badge = resourceBadgePrefix(inner, inner) ?: ""
                // Skips the prefix when the text already starts with it, so the icon is not
                // doubled.
                if (badge.isNotEmpty() && !inner.startsWith(badge)) inner = badge + inner
                withStyle(
                    SpanStyle(
                        color = codeColor, fontWeight = FontWeight.Medium,
                        fontFamily = plexMono, background = codeBg,
                    ),
                ) { append(" $inner ") }
                i = close + 1
                continue
            }
        }

        // 粗体 ** 或 __；未闭合时只按普通字符推进一位
        if ((c == '*' || c == '_') && i + 1 < n && raw[i + 1] == c) {
            val marker = "$c$c"
            val close = raw.indexOf(marker, i + 2)
            if (close > i + 1) {
                flushPlain()
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                    parseInline(raw.substring(i + 2, close), linkColor, codeBg, codeColor)
                }
                i = close + 2
                continue
            }
            plain.append(c)
            i += 1
            continue
        }

        // 删除线 ~~
        if (raw.startsWith("~~", i)) {
            // An unclosed "~~" falls through the later checks and is emitted as plain characters.
            val close = raw.indexOf("~~", i + 2)
            if (close > i + 1) {
                flushPlain()
                withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                    parseInline(raw.substring(i + 2, close), linkColor, codeBg, codeColor)
                }
                i = close + 2
                continue
            }
        }

        // 斜体 * 或 _
        if (c == '*' || c == '_') {
            // The next identical character closes the span, with no word-boundary check, so
            // "a_b_c" italicises "b".
            val close = raw.indexOf(c, i + 1)
            if (close > i) {
                flushPlain()
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                    parseInline(raw.substring(i + 1, close), linkColor, codeBg, codeColor)
                }
                i = close + 1
                continue
            }
        }

        // [text](href) 链接；workspace 资源 → 行内代码条
        if (c == '[') {
            // The link needs ']' directly followed by '(' and a later ')'. url > closeBracket + 1
            // also accepts an empty href, as in "[a]()".
            val closeBracket = raw.indexOf(']', i + 1)
            var url = -1
            if (closeBracket >= 0 && closeBracket + 1 < n && raw[closeBracket + 1] == '(') {
                url = raw.indexOf(')', closeBracket + 2)
            }
            if (closeBracket > i && url > closeBracket + 1) {
                flushPlain()
                var label = raw.substring(i + 1, closeBracket)
                val href = raw.substring(closeBracket + 2, url)
                if (looksLikeWorkspaceResource(label) || looksLikeWorkspaceResource(href)) {
                    val badge = resourceBadgePrefix(label, href) ?: ""
                    if (badge.isNotEmpty() && !label.startsWith(badge)) label = badge + label
                    withStyle(
                        SpanStyle(
                            color = codeColor, fontWeight = FontWeight.SemiBold,
                            fontFamily = plexMono, background = codeBg,
                        ),
                    ) { append(" $label ") }
                } else {
                    withStyle(SpanStyle(color = linkColor, fontWeight = FontWeight.Medium)) {
                        parseInline(label, linkColor, codeBg, codeColor)
                    }
                }
                // Resumes after ')', discarding the href text.
                i = url + 1
                continue
            }
        }

        plain.append(c)
        i += 1
    }
    flushPlain()
}

/** 资源条的图标前缀：README → ⓘ，ADR / .md → M↓，目录 → 📁，其余无前缀。 */
private fun resourceBadgePrefix(label: String, href: String): String? {
    // README is tested first, so "README.md" gets ⓘ rather than M↓. A folder must end in '/', have
    // no space and be longer than 2, so "a/" gets no prefix and "ab/" does.
    val trimmed = label.trim().removeSurrounding("`")
    val upper = trimmed.uppercase()
    val hrefLower = href.trim().lowercase()
    return when {
        upper == "README" || upper.startsWith("README.") ||
            hrefLower.endsWith("/readme.md") || hrefLower == "readme.md" -> "ⓘ "
        AdrRegex.matches(upper) ||
            trimmed.lowercase().endsWith(".md") || hrefLower.endsWith(".md") -> "M↓ "
        trimmed.endsWith("/") && !trimmed.contains(" ") && trimmed.length > 2 -> "📁 "
        else -> null
    }
}

private fun looksLikeWorkspaceResource(candidate: String): Boolean {
    // Strips a badge prefix that may already be on the label, in the fixed order ⓘ, M↓, 📁, so a
    // prefixed label is still recognised.
    val clean = candidate
        .removePrefix("ⓘ ")
        .removePrefix("M↓ ")
        .removePrefix("📁 ")
        .trim()
        .removeSurrounding("`")
    // Only a single token can be a resource. Any text with a space is treated as an ordinary link.
    if (clean.isEmpty() || clean.contains(" ")) return false
    val upper = clean.uppercase()
    if (upper == "README" || AdrRegex.matches(upper)) return true
    // Any slash qualifies, e.g. "./src" or "a/b", except http and https URLs.
    if (clean.endsWith("/") || clean.startsWith("/") || clean.startsWith("./") || clean.contains("/")) {
        return !(clean.startsWith("http://") || clean.startsWith("https://"))
    }
    val lower = clean.lowercase()
    return ResourceExts.any { lower.endsWith(it) }
}
