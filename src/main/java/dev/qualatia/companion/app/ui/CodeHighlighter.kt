/*
 * Turns a single line of source text into a styled AnnotatedString, using a dark or light palette.
 * Diff lines get one color chosen by their leading marker. Other languages go through a
 * left-to-right scan that splits the line into comments, strings, annotations, numbers, words and
 * other runs, and appends each with its style. Each call scans its line alone and carries no state
 * from earlier lines.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

object CodeHighlighter {
    /**
     * One color per token category; added and removed are read only on the Diff path.
     */
    private data class Palette(
        val plain: Color,
        val keyword: Color,
        val type: Color,
        val string: Color,
        val number: Color,
        val comment: Color,
        val property: Color,
        val added: Color,
        val removed: Color,
    )

    /**
     * A new Palette is built on every highlight call.
     */
    private fun palette(dark: Boolean) =
        if (dark) Palette(
            plain = Color(0xFFEBECF2),
            keyword = Color(0xFFFF7AB2),
            type = Color(0xFF6BD9FF),
            string = Color(0xFFFFA17A),
            number = Color(0xFFD9A6FF),
            comment = Color(0xFF828C99),
            property = Color(0xFF8CE3B8),
            added = Color(0xFF52D17A),
            removed = Color(0xFFFF6E70),
        ) else Palette(
            plain = Color(0xFF1F2129),
            keyword = Color(0xFFAD1F80),
            type = Color(0xFF0A69A1),
            string = Color(0xFFC43821),
            number = Color(0xFF6B3DD6),
            comment = Color(0xFF757D8A),
            property = Color(0xFF147859),
            added = Color(0xFF1A8740),
            removed = Color(0xFFC92E2E),
        )

    fun highlight(line: String, language: CodeLanguage, dark: Boolean): AnnotatedString {
        val p = palette(dark)
        if (line.isEmpty()) return AnnotatedString("")
        /**
         * Order matters: "+" and "-" are tested before "@@", so "--- a/x" takes the removed color
         * and "+++ b/x" the added color.
         */
        if (language == CodeLanguage.Diff) {
            val color = when {
                line.startsWith("+") -> p.added
                line.startsWith("-") -> p.removed
                line.startsWith("@@") -> p.type
                else -> p.plain
            }
            return AnnotatedString.Builder().apply {
                pushStyle(SpanStyle(color = color))
                append(line)
                pop()
            }.toAnnotatedString()
        }
        return buildAnnotatedString {
            var i = 0
            while (i < line.length) {
                val ch = line[i]
                if (language.slashComments && ch == '/' && i + 1 < line.length && line[i + 1] == '/') {
                    withStyle(SpanStyle(color = p.comment)) { append(line.substring(i)) }
                    break
                }
                if (language.hashComments && ch == '#') {
                    withStyle(SpanStyle(color = p.comment)) { append(line.substring(i)) }
                    break
                }
                // A backslash skips the next character, and end stops just past the closing quote.
                // For "a\"b" the scan gives end=6, covering all six characters. An unterminated
                // string runs to the line's end.
                if (ch == '"' || ch == '\'' || ch == '`') {
                    val quote = ch
                    var end = i + 1
                    while (end < line.length) {
                        val current = line[end]
                        if (current == '\\') {
                            end += 2
                            continue
                        }
                        end += 1
                        if (current == quote) break
                    }
                    // A trailing backslash can push end to length+1, for example 4-character "ab\
                    // gives end=5, so end is clamped before taking the substring.
                    val token = line.substring(i, end.coerceAtMost(line.length))
                    // A JSON string followed by ':' is an object key
                    val propertyLike = language == CodeLanguage.Json && quote == '"' && run {
                        var next = end
                        while (next < line.length && (line[next] == ' ' || line[next] == '\t')) next += 1
                        next < line.length && line[next] == ':'
                    }
                    withStyle(SpanStyle(color = if (propertyLike) p.property else p.string)) { append(token) }
                    i = end
                    continue
                }
                // The annotation run is '@' plus letters, digits and underscores. A bare '@' is
                // styled alone.
                if (ch == '@' && language in setOf(CodeLanguage.Swift, CodeLanguage.Python, CodeLanguage.Java, CodeLanguage.Kotlin, CodeLanguage.TypeScript)) {
                    var end = i + 1
                    while (end < line.length && (line[end].isLetterOrDigit() || line[end] == '_')) end += 1
                    withStyle(SpanStyle(color = p.keyword)) { append(line.substring(i, end)) }
                    i = end
                    continue
                }
                // Letters, dots and underscores continue a number, so 0x1F, 1_000, 3.14f and 1.2.3
                // are each one token.
                if (ch.isDigit()) {
                    var end = i + 1
                    while (end < line.length && (line[end].isLetterOrDigit() || line[end] == '.' || line[end] == '_')) end += 1
                    withStyle(SpanStyle(color = p.number)) { append(line.substring(i, end)) }
                    i = end
                    continue
                }
                if (ch.isLetter() || ch == '_' || ch == '$') {
                    var end = i + 1
                    // A '-' after the first character extends the word, so foo-bar is looked up as
                    // a single word.
                    while (end < line.length && (line[end].isLetterOrDigit() || line[end] == '_' || line[end] == '$' || line[end] == '-')) end += 1
                    val word = line.substring(i, end)
                    // Keywords win over types. A capitalized word in neither set is still colored
                    // as a type, except in Plain and Markdown.
                    val color = when {
                        word in language.keywords -> p.keyword
                        word in language.types -> p.type
                        word.first().isUpperCase() && language != CodeLanguage.Plain && language != CodeLanguage.Markdown -> p.type
                        else -> p.plain
                    }
                    // Only keywords get Medium weight, even when the keyword is also listed as a
                    // type.
                    val weight = if (word in language.keywords) FontWeight.Medium else FontWeight.Normal
                    withStyle(SpanStyle(color = color, fontWeight = weight)) { append(word) }
                    i = end
                    continue
                }
                // Any other character starts a plain run that extends until a character that could
                // begin another token. It always consumes at least one character, so the loop
                // advances; a lone '/' is handled here.
                val start = i
                i += 1
                while (i < line.length && !(line[i].isLetterOrDigit() || line[i] == '_' || line[i] == '$' || line[i] == '"' || line[i] == '\'' || line[i] == '`' || line[i] == '/' || line[i] == '#' || line[i] == '@')) i += 1
                withStyle(SpanStyle(color = p.plain)) { append(line.substring(start, i)) }
            }
        }
    }
}
